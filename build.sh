#!/bin/sh
# Resolve/unpack AARs, generate R.java + resources.ap_, then run Maven. Usage: ./build.sh [mvn args, default: test]
set -e
cd "$(dirname "$0")"
A=target/android
python3 android_deps.py > /dev/null
# API-29 framework-res (Debian) lacks android:lStar (API 31), used by androidx.core: drop those attribute entries
# and old aapt wants <item type="id" name="x"/> instead of the newer <id name="x"/>
grep -rl 'android:lStar' $A/aar/*/res | xargs -r sed -i '/android:lStar/d'
grep -rl '<id name=' $A/aar/*/res | xargs -r sed -i 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g'
mkdir -p $A/r $A/test-config/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $(sed 's/^/-S /' $A/res-dirs.txt) -A src/main/assets \
  --extra-packages "$(cat $A/packages.txt)" -J $A/r -F $A/resources.ap_
cat > $A/test-config/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=com.melravia.karaoke
P
[ $# -gt 0 ] || set -- test
exec mvn -B "$@"
