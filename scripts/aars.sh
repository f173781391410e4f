#!/usr/bin/env bash
# Run by maven-antrun in generate-sources, from the project folder. Takes the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}: unzips their classes.jar and libs/*.jar
# into target/classes (target/test-classes when test-only), links resources with Debian's aapt into
# target/resources.ap_ and compiles the R classes into target/classes. aapt 1 fixes: short
# <id name=".."/> rewritten; android:lStar (API 31) dropped from core's styleable and put back as
# ColorStateListItem_android_lStar in R; foregroundServiceType dropped from the manifest aapt reads
# (so Robolectric's ServiceInfo.foregroundServiceType is 0). Skipped while its inputs are unchanged;
# after changing the AAR list, run mvn clean (old AARs and classes stay in target/).
set -euo pipefail
t=target; m=$t/aar/done
[ -f $m ] && [ -z "$(find pom.xml scripts src/main/AndroidManifest.xml src/main/res src/main/assets -newer $m)" ] && exit 0
x=$t/aar/x; rm -rf $x $t/gen; mkdir -p $x $t/gen $t/classes $t/test-classes
res=(); pk=()
for a in $t/aar/test/*.aar; do
  n=$(basename $a .aar); d=$x/$n; o=$t/test-classes
  unzip -qo $a -d $d
  if [ -f $t/aar/main/$n.aar ]; then
    o=$t/classes
    [ -d $d/res ] && res+=(-S $d/res)
    [ -s $d/R.txt ] && pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $o; done
done
sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/' -e '/<attr name="android:lStar"\/>/d' $x/*/res/values/values.xml
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/gen \
  --extra-packages $(IFS=:; echo "${pk[*]}")
sed -i 's/int ColorStateListItem_lStar *= *\([0-9]*\);/&public static final int ColorStateListItem_android_lStar=\1;/' $(grep -rl ColorStateListItem_lStar $t/gen)
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
touch $m
