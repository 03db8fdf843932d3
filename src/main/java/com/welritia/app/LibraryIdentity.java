/*
 * Collects a builder project's display identity: name and maker from the project's identity array,
 * and version, stage flags and the chart-version marker from its workflow JSON. title, kind and
 * detail format these values into labels.
 */
package com.welritia.app;

import org.json.JSONObject;

final class LibraryIdentity {
    final String name;
    final String maker;
    final String version;
    final String status;
    final boolean chartVersion;

    private LibraryIdentity(String name, String maker, String version, String status,
                            boolean chartVersion) {
        this.name = name;
        this.maker = maker;
        this.version = version;
        this.status = status;
        this.chartVersion = chartVersion;
    }

    static LibraryIdentity from(FixtureProject project) throws Exception {
        String[] text = project.identity();
        JSONObject workflow = LibraryWorkflow.read(project);
        // Example status: with no stage, verified true and tested false, the text is "In progress
        // · Verified"; each true flag appends its own suffix in this fixed order.
        return new LibraryIdentity(text[0], text[1], workflow.optString("version"),
                workflow.optString("stage", "In progress")
                        + (workflow.optBoolean("verified") ? " · Verified" : "")
                        + (workflow.optBoolean("tested") ? " · Tested" : "")
                        + (workflow.optBoolean("changed_after_test") ? " · Changed since test" : ""),
                workflow.optBoolean("chart_version"));
    }

    String title() {
        // An empty version yields the bare name; otherwise, for example, "Spot · 2" .
        return name + (version.isEmpty() ? "" : " · " + version);
    }

    String kind() {
        return chartVersion ? "Chart version" : "Working library";
    }

    String detail() {
        return kind() + " · " + status;
    }
}
