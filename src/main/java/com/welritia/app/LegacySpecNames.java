/*
 * Maps each standard specification field's string id to the fixed name that older stored
 * specifications may use, so matching also works for data saved under those names.
 */
package com.welritia.app;

/** Russian field names that older stored specifications may use. */
final class LegacySpecNames {
    static String name(int id) {
        if (id == R.string.ui_weight_c2e60) return "Масса";
        if (id == R.string.ui_power_consumption_0c57e) return "Потребляемая мощность";
        if (id == R.string.ui_light_source_9f9fc) return "Источник света";
        if (id == R.string.ui_light_output_f9531) return "Световой поток";
        if (id == R.string.ui_zoom_range_cd18c) return "Угол зума";
        if (id == R.string.ui_color_system_ad6af) return "Цветовая система";
        if (id == R.string.ui_gobos_effects_cce87) return "Гобо / эффекты";
        if (id == R.string.ui_control_protocols_13267) return "Протоколы управления";
        if (id == R.string.ui_ip_rating_2e761) return "Степень защиты IP";
        if (id == R.string.ui_dimensions_57180) return "Габариты";
        if (id == R.string.ui_power_input_cea0d) return "Питание";
        // Ids not listed above get an empty name.
        return "";
    }
}
