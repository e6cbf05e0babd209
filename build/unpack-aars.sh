#!/usr/bin/env bash
# Maven puts no AAR on a class path: unzip the classes of each AAR that copy-dependencies put in
# TARGET/aars (main ones into TARGET/classes, test ones into TARGET/test-classes), then let aapt
# make R and TARGET/resources.ap_ from the app's res and the main AARs' res.
# Usage: unpack-aars.sh TARGET FRAMEWORK_RES_APK R_DIR
set -euo pipefail
target=$1 framework=$2 rdir=$3
res_args=() packages=()
for kind in main test; do
	classes=$target/classes
	[ "$kind" = test ] && classes=$target/test-classes
	mkdir -p "$classes"
	while IFS= read -r aar; do
		rel=${aar#"$target/aars/"}
		dir=$target/aars/unpacked/${rel%.aar}
		rm -rf "$dir" && mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
		done
		if [ "$kind" = main ]; then
			[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	done < <(find "$target/aars/$kind" -name '*.aar' 2>/dev/null | sort)
done
mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" -I "$framework" -J "$rdir" -F "$target/resources.ap_"
