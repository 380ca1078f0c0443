#!/bin/sh
# Run by Maven in generate-sources. Unpacks the AARs that the dependency plugin listed (their classes
# into target/classes, the test-only ones into target/test-classes), then links src/main/res with their
# resources in one aapt run: R for the app and each library, and target/resources.ap_ for Robolectric.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=""
packages=""
unpack() {
    for aar in $(tr ':' ' ' < $t/$1); do
        dir=$t/aar/$(basename $aar .aar)
        unzip -qo $aar -d $dir
        unzip -qo $dir/classes.jar -d $t/$2 -x 'META-INF/*'
        [ $2 = classes ] || continue
        [ -d $dir/res ] && res="$res -S $dir/res"
        [ -s $dir/R.txt ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
    done
}
unpack app-aars.txt classes
unpack test-aars.txt test-classes
# aapt 1 rejects <id name="X"/> and re-declared formats of android: attributes in these AARs.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" \(name="android:[^"]*"\)/<attr \1/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/resources.ap_ --extra-packages "${packages#:}"
