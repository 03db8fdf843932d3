/*
 * Maps stable string ids for screens, tabs and filters to display text, and maps Russian or
 * English label strings back onto those ids. label returns a localized resource string or fixed
 * English text for each known id. normalize turns a label or an id into the id. stateKey applies
 * normalize only to the part after the last colon of keys that start with "card:", so differently
 * labelled keys for the same tab resolve to one key.
 */
package com.welritia.app;

final class UiId {
    /**
     * These are the exact strings compared in label and normalize. SEARCH has no case in label, so
     * label returns "search" unchanged.
     */
    static final String HOME="home",LIBRARY="library",FIXTURES="fixtures",SPECS="specs",LIBRARIES="libraries",DATABASE="database",DMX="dmx",SETTINGS="settings",DESCRIPTION="description",NOTES="notes",FILES="files",ALL="all",FAVORITES="favorites",RECENT="recent",IMAGES="images",OTHER="other",LABORATORY="laboratory",SEARCH="search",TOOLS="tools",CUSTOMIZE="customize";
    static String label(String id){
        switch(id){
            case HOME:return "Home";
            case LIBRARY:return "File browser";
            case FIXTURES:return L10n.text(R.string.ui_fixtures_284f7);
            case SPECS:return L10n.text(R.string.ui_specifications_8ce78);
            case LIBRARIES:return "Libraries";
            case DATABASE:return "Data & backup";
            case DMX:return L10n.text(R.string.ui_dmx_chart_37d14);
            case SETTINGS:return "Settings";
            case DESCRIPTION:return L10n.text(R.string.ui_description_f5441);
            case NOTES:return "Notes";
            case FILES:return L10n.text(R.string.ui_files_cdea6);
            case ALL:return L10n.text(R.string.ui_all_fd08d);
            case FAVORITES:return L10n.text(R.string.ui_favorites_b880e);
            case RECENT:return L10n.text(R.string.ui_recent_1328d);
            case IMAGES:return L10n.text(R.string.ui_images_690e1);
            case OTHER:return L10n.text(R.string.ui_other_2ade3);
            case LABORATORY:return"Library Works";
            case TOOLS:return "Tools";
            case CUSTOMIZE:return "Customize";
            // Any id without a case, including a null-free unknown string, is shown as the raw id
            // rather than failing.
            default:return id;
        }
    }
    /**
     * A null value gives the empty string. An unmatched value is returned unchanged, so calling
     * normalize on an id such as "fixtures" gives back "fixtures". Note that "Fixture libraries"
     * maps to LIBRARIES, not FIXTURES.
     */
    static String normalize(String value){
        if(value==null)return"";
        if(value.equals("Приборы"))return FIXTURES;if(value.equals("Fixtures"))return FIXTURES;if(value.equals(FIXTURES))return FIXTURES;
        if(value.equals("Материалы"))return LIBRARY;if(value.equals("File Library"))return LIBRARY;if(value.equals(LIBRARY))return LIBRARY;
        if(value.equals("База"))return DATABASE;if(value.equals("Database"))return DATABASE;if(value.equals(DATABASE))return DATABASE;
        if(value.equals("Описание"))return DESCRIPTION;if(value.equals("Description"))return DESCRIPTION;if(value.equals(DESCRIPTION))return DESCRIPTION;
        if(value.equals("Характеристики"))return SPECS;if(value.equals("Specifications"))return SPECS;if(value.equals(SPECS))return SPECS;
        if(value.equals("DMX Chart"))return DMX;if(value.equals(DMX))return DMX;
        if(value.equals("Файлы"))return FILES;if(value.equals("Files"))return FILES;if(value.equals(FILES))return FILES;
        if(value.equals("Все"))return ALL;if(value.equals("All"))return ALL;if(value.equals(ALL))return ALL;
        if(value.equals("Избранное"))return FAVORITES;if(value.equals("Favorites"))return FAVORITES;if(value.equals(FAVORITES))return FAVORITES;
        if(value.equals("Недавние"))return RECENT;if(value.equals("Recent"))return RECENT;if(value.equals(RECENT))return RECENT;
        if(value.equals("Изображения"))return IMAGES;if(value.equals("Images"))return IMAGES;if(value.equals(IMAGES))return IMAGES;
        if(value.equals("Библиотеки"))return LIBRARIES;if(value.equals("Fixture libraries"))return LIBRARIES;if(value.equals(LIBRARIES))return LIBRARIES;
        if(value.equals("Прочее"))return OTHER;if(value.equals("Other"))return OTHER;if(value.equals(OTHER))return OTHER;
        // Both these strings fold onto SPECS, so two labels share one id.
        if(value.equals("Обзор")||value.equals("Overview"))return SPECS;
        return value;
    }
    /**
     * value must be non-null, because startsWith is called before any check. Example: for
     * "card:12:Fixtures", lastIndexOf gives the second colon. The prefix "card:12:" is kept and
     * "Fixtures" becomes "fixtures", giving "card:12:fixtures". For a bare "card:" the tail is
     * empty, so the result is "card:".
     */
    static String stateKey(String value){
        if(value.startsWith("card:")){
            int colon=value.lastIndexOf(':')+1;
            return value.substring(0,colon)+normalize(value.substring(colon));
        }
        return normalize(value);
    }
}
