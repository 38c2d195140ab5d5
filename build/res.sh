#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AndroidX AARs and jars that Maven copied to
# target/aar into target/classes, links their resources and the app's with Debian's aapt2
# against the android-all 14 jar (the 15 jar can't be read by it), keeping every id of the
# first commit's R.java, and writes the libraries' R.java, Robolectric's test_config.properties
# and the billing stand-in's certificate (stubs/provider/Billing.kt).
set -euo pipefail
T=target A=target/aar W=target/res G=target/generated-sources/r
mkdir -p $W $T/classes $G $T/test-classes/com/android/tools $T/stubs
libs=() pkgs=()
jar() { unzip -qo "$1" -x module-info.class 'META-INF/versions/*' -d $T/classes > /dev/null 2>&1 || [ $? = 11 ]; }
for f in $A/*.aar; do
  d=$W/$(basename $f .aar)
  rm -rf $d && unzip -qo $f -d $d
  [ -f $d/classes.jar ] && jar $d/classes.jar
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $d.zip && libs+=(-R $d.zip); fi
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
for f in $A/*.jar; do
  [[ $f == */android-all-* ]] || jar $f
done
python3 - > $W/ids.txt <<'PY'
import re
src = open('src/main/java/com/jalsaro/voip/R.java').read()
for t, body in re.findall(r'static final class (\w+) \{(.*?)\n  \}', src, re.S):
    for n, v in re.findall(r'(\w+)=(\d+)', body):
        print(f"com.jalsaro.voip:{t}/{n.replace('_', '.') if t == 'style' else n} = 0x{int(v):08x}")
PY
aapt2 compile --dir src/main/res -o $W/app.zip
aapt2 link -I $A/android-all-*.jar --manifest src/main/AndroidManifest.xml -o $T/app.apk \
  --auto-add-overlay "${libs[@]}" $W/app.zip --stable-ids $W/ids.txt --java $G \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm $G/com/jalsaro/voip/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_merged_assets=$PWD/src/main/assets
P
K=$T/stubs
if [ ! -f $K/trust.p12 ]; then
  keytool -genkeypair -keystore $K/billing.p12 -storepass changeit -alias billing -keyalg RSA \
    -dname CN=billing.provider.example -ext SAN=dns:billing.provider.example -validity 3650
  keytool -exportcert -keystore $K/billing.p12 -storepass changeit -alias billing -file $K/billing.crt
  keytool -importcert -noprompt -keystore $K/trust.p12 -storepass changeit -alias billing -file $K/billing.crt
fi
