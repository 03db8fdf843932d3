/*
 * Parses the bundled wiki asset into an unmodifiable list of articles. Each article's source ids
 * are resolved against a shared source catalog, and lowercase search text is built once.
 * Article.matches tests every query term against that text.
 */
package com.welritia.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bundled Russian lighting wiki loaded from a JSON asset. */
final class LightingWiki {
	static List<Article> read(Context context) throws IOException, JSONException {
		JSONObject root;
		try (InputStream input = context.getAssets().open("lighting-wiki-ru.json");
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			// Reads the asset in 8 KB chunks until read returns -1.
			for (int count; (count = input.read(buffer)) != -1;)
				output.write(buffer, 0, count);
			root = new JSONObject(
					new String(output.toByteArray(), StandardCharsets.UTF_8));
		}
		JSONObject sourceCatalog = root.getJSONObject("sources");
		JSONArray jsonArticles = root.getJSONArray("articles");
		List<Article> articles = new ArrayList<>();
		for (int i = 0; i < jsonArticles.length(); i++) {
			JSONObject entry = jsonArticles.getJSONObject(i);
			// An unknown topic name makes valueOf throw, and any missing field makes the JSON
			// getters throw, so one bad entry fails the whole load.
			Topic topic = Topic.valueOf(entry.getString("topic"));
			String title = entry.getString("title");
			String summary = entry.getString("summary");
			String check = entry.getString("check");
			List<String> body = strings(entry.getJSONArray("body"));
			List<Source> sources = new ArrayList<>();
			for (String sourceId : strings(entry.getJSONArray("sources"))) {
				// Each catalog entry is an array holding the label at index 0 and the URL at index
				// 1; an id missing from the catalog throws.
				JSONArray source = sourceCatalog.getJSONArray(sourceId);
				sources.add(new Source(source.getString(0), source.getString(1)));
			}
			String searchable =
					normalize(String.join(" ", topic.label, title, summary, check,
							entry.getString("keywords"), String.join(" ", body)));
			articles.add(new Article(entry.getString("id"), topic, title, summary,
					body, check, Collections.unmodifiableList(sources), searchable));
		}
		return Collections.unmodifiableList(articles);
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			values.add(array.getString(i));
		return Collections.unmodifiableList(values);
	}

	private static String normalize(String value) {
		// Lowercases with the root locale and maps ё to е, so queries match whichever spelling
		// they use.
		return value.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
	}

	enum Topic {
		SHOW("Сцена"), CAMERA("Камера"), COLOR("Цвет"), OPTICS("Оптика"),
		FIXTURES("Приборы");

		final String label;

		Topic(String label) {
			this.label = label;
		}
	}

	static final class Source {
		final String label;
		final String url;

		Source(String label, String url) {
			this.label = label;
			this.url = url;
		}
	}

	static final class Article {
		final String id;
		final Topic topic;
		final String title;
		final String summary;
		final List<String> paragraphs;
		final String check;
		final List<Source> sources;
		private final String searchText;

		Article(String id, Topic topic, String title, String summary,
				List<String> paragraphs, String check, List<Source> sources,
				String searchText) {
			this.id = id;
			this.topic = topic;
			this.title = title;
			this.summary = summary;
			this.paragraphs = paragraphs;
			this.check = check;
			this.sources = sources;
			this.searchText = searchText;
		}

		/**
		 * Every whitespace-separated term must occur as a substring. An empty query normalizes to
		 * "", splits to one empty term and matches every article; trimming keeps leading spaces
		 * from producing an empty term.
		 */
		boolean matches(String query) {
			String normalized = normalize(query);
			for (String term : normalized.split("\\s+"))
				if (!searchText.contains(term))
					return false;
			return true;
		}
	}
}
