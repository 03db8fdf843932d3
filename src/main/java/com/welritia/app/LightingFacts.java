/*
 * Serves the bundled facts in shuffled order, saving the indices still to be shown and the last
 * index in SharedPreferences between calls. When the saved list is empty, a new shuffle begins.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bundled facts, served in shuffled order without repeats until every fact has been shown.
 */
final class LightingFacts {
	static JSONArray all(Context context) throws Exception {
		try (InputStream in = context.getAssets().open("lighting-facts.json")) {
			return new JSONArray(new String(FixtureProject.read(in), StandardCharsets.UTF_8));
		}
	}

	/**
	 * synchronized so two callers cannot read the same remaining list and both return one fact; an
	 * empty asset makes remove(0) throw.
	 */
	static synchronized JSONObject next(Context context) throws Exception {
		JSONArray facts = all(context);
		SharedPreferences prefs =
				context.getSharedPreferences("about_facts_v1", Context.MODE_PRIVATE);
		List<Integer> remaining = new ArrayList<>();
		try {
			JSONArray saved = new JSONArray(prefs.getString("remaining", "[]"));
			for (int i = 0; i < saved.length(); i++) {
				int index = saved.getInt(i);
				// Drops out-of-range and duplicate indices, for example after the asset shrinks.
				if (index >= 0 && index < facts.length() && !remaining.contains(index))
					remaining.add(index);
			}
		} catch (Exception ignored) {
			// A corrupted saved list is ignored and a new shuffle is started.
		}
		if (remaining.isEmpty()) {
			for (int i = 0; i < facts.length(); i++)
				remaining.add(i);
			Collections.shuffle(remaining);
			int last = prefs.getInt("last", -1);
			// Avoids a repeat across shuffles: with last 3 and a shuffle of [3,0,2,1], the list
			// becomes [0,3,2,1].
			if (remaining.size() > 1 && remaining.get(0) == last)
				Collections.swap(remaining, 0, 1);
		}
		int fact = remaining.remove(0);
		// commit writes synchronously, so the next call reads the updated list.
		prefs.edit().putString("remaining", new JSONArray(remaining).toString()).putInt("last", fact)
				.commit();
		return facts.getJSONObject(fact);
	}
}
