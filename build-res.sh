#!/bin/sh
# Unpacks the AARs that Maven copied ($1): their classes go to $2, their res beside the app's
# to Debian's aapt, which writes R (for the app and each library package) to $3 and the
# resource package that Robolectric loads to $4.
set -e
aars=$1 classes=$2 rdir=$3 apk=$4
res="-S src/main/res" pkgs=""
mkdir -p "$classes" "$rdir"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$pkgs" -J "$rdir" -F "$apk"
