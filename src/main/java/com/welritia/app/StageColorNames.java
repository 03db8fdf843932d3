/*
 * Maps normalized hex colors to palette names and labels a stage light by the name saved on its
 * color, otherwise by that map, falling back to the hex string.
 */
package com.welritia.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class StageColorNames {
	private final Map<String, String> names = new HashMap<>();
	StageColorNames(Context context) throws Exception {
		StagePalettes palettes = new StagePalettes(context);
		for (int index = 0; index < palettes.palettes.length(); index++)
			for (JSONObject color : FixtureProject.objects(
					palettes.palettes.getJSONObject(index).getJSONArray("colors")))
				names.putIfAbsent(AppPalette.hex(AppPalette.parse(color.getString("hex"))),
						color.getString("name"));
	}
	String label(ColorProject project, String lightId) throws Exception {
		JSONObject light = StageLighting.light(project, lightId);
		JSONObject color = project.color(light.getString("color_id"));
		String hex = AppPalette.hex(AppPalette.parse(color.getString("srgb_hex")));
		String saved = color.optString("palette_name");
		return saved.isEmpty() ? names.getOrDefault(hex, hex) : saved;
	}
}
