#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path, compiles and links
# the resources with Debian's aapt2 (ids kept as R.java holds them) and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
t=$PWD/target; fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/res" "$t/generated-sources/r"
mkdir -p "$t/res" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
links=(); pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/res/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$t/classes" || [ $? = 11 ]; }; done
  [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$d.zip" && links+=(-R "$d.zip")
  [ -s "$d/R.txt" ] && pkgs+=(--extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
awk '/static final class/ {type = $5} /public static int/ {sub(";", "", $6); printf "ru.fenrivel.remind_task:%s/%s = 0x%08x\n", type, $4, $6}' \
  src/main/java/ru/fenrivel/remind_task/R.java > "$t/res/stable-ids.txt"
aapt2 link -I "$fw" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${links[@]}" -R "$t/res/app.zip" \
  -A src/main/assets --java "$t/generated-sources/r" "${pkgs[@]}" --stable-ids "$t/res/stable-ids.txt" -o "$t/remind_task.apk"
rm "$t/generated-sources/r/ru/fenrivel/remind_task/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/remind_task.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
