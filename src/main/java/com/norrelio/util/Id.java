/*
 * Builds a display name for the running device from Build.MANUFACTURER and Build.MODEL and maps
 * known names to family names. A static initializer fills two tables, one of preferred brand
 * spellings and one from model name to family constant, and then caches the computed model name.
 * Keys and queries are both upper-cased, so lookups ignore case.
 */
package com.norrelio.util;

import android.os.Build;

import java.util.Hashtable;

public class Id {
    /**
     * Maps an upper-cased brand to its preferred spelling; capitalize checks it before applying
     * its own word rule.
     */
    private static final Hashtable<String, String> gCapitalizeTable =
            new Hashtable<String, String>();
    /**
     * Keys are upper-cased full model names; values are one of the FAMILY constants.
     */
    private static final Hashtable<String, String> gModelFamilyTable =
            new Hashtable<String, String>();

    public static final String FAMILY_ViewSonic_CDM4300R =
            "ViewSonic CDM4300R";
    public static final String FAMILY_ViewSonic_CDE4302 =
            "ViewSonic CDE4302";

    /**
     * Assigned once at the end of the static block; getModelName returns it from then on.
     */
    private static final String gModelName;

    static {
        for (final String name : new String[]{
                "NorreLio",
                "ViewSonic",
                "HTC"}) {
            gCapitalizeTable.put(name.toUpperCase(), name);
        }

        gModelFamilyTable.put("ViewSonic CDM4300R".toUpperCase(), FAMILY_ViewSonic_CDM4300R);
        gModelFamilyTable.put("ViewSonic CDM4900R".toUpperCase(), FAMILY_ViewSonic_CDM4300R);
        gModelFamilyTable.put("ViewSonic CDM5500R".toUpperCase(), FAMILY_ViewSonic_CDM4300R);
        gModelFamilyTable.put("ViewSonic CDM4300T".toUpperCase(), FAMILY_ViewSonic_CDM4300R);
        gModelFamilyTable.put("ViewSonic CDM4900T".toUpperCase(), FAMILY_ViewSonic_CDM4300R);
        gModelFamilyTable.put("ViewSonic CDM5500T".toUpperCase(), FAMILY_ViewSonic_CDM4300R);
        gModelFamilyTable.put("ViewSonic CDM".toUpperCase(), FAMILY_ViewSonic_CDM4300R);

        gModelFamilyTable.put("Xiamen Prima Technology, Inc. CDE4302".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. CDE6502".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. EP5520".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. EP5520T".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. EP3220T".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. EP4320".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic CDE4302".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic CDE6502".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic EP5520".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic EP5520T".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic EP3220T".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic EP4320".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. EP4320-2".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. EP4320-3".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. EP5540".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("Xiamen Prima Technology, Inc. EP5540T".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic EP4320-2".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic EP4320-3".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic EP5540".toUpperCase(), FAMILY_ViewSonic_CDE4302);
        gModelFamilyTable.put("ViewSonic EP5540T".toUpperCase(), FAMILY_ViewSonic_CDE4302);

        // Must run after both tables are filled, because capitalize reads gCapitalizeTable. During
        // this call gModelName is still null, so the name is computed from Build.
        gModelName = getModelName();
    }

    /**
     * startsWith is case-sensitive. When MODEL begins with MANUFACTURER, only the model is
     * capitalized; otherwise the capitalized manufacturer is put in front. Example: manufacturer
     * "viewsonic" with model "CDM4300R" gives "ViewSonic CDM4300R", with the brand spelling taken
     * from the table.
     */
    public static String getModelName() {
        String modelName;

        if (gModelName != null) {
            modelName = gModelName;
        } else {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            if (model.startsWith(manufacturer)) {
                modelName = Id.capitalize(model);
            } else {
                modelName = Id.capitalize(manufacturer) + " " + model;
            }
        }

        return modelName;
    }

    /**
     * Returns "" for null and returns the input unchanged when it is not in the table, so the
     * result is never null. Example: "viewsonic cdm4900r" upper-cases to a key that maps to
     * FAMILY_ViewSonic_CDM4300R.
     */
    public static String getModelFamilyName(String modelName) {
        String familyName;

        if (modelName == null) {
            familyName = "";
        } else {
            familyName = gModelFamilyTable.get(modelName.toUpperCase());
            if (familyName == null)
                familyName = modelName;
        }

        return familyName;
    }

    public static String getModelFamilyName() {
        return getModelFamilyName(getModelName());
    }

    /**
     * A match of the whole text in the brand table wins. Otherwise the first letter at the start
     * and after each whitespace is upper-cased and all other characters are kept. Non-letters do
     * not reset the rule, so "foo bar" becomes "Foo Bar" and "4k tv" becomes "4K Tv".
     */
    private static String capitalize(String text) {
        String capitalizedText = gCapitalizeTable.get(text.toUpperCase());

        if (capitalizedText == null) {
            char[] arr = text.toCharArray();
            boolean capitalizeNext = true;
            for (int i = 0; i < arr.length; ++i) {
                char c = arr[i];
                if (!capitalizeNext) {
                    if (Character.isWhitespace(c))
                        capitalizeNext = true;
                } else if (Character.isLetter(c)) {
                    arr[i] = Character.toUpperCase(c);
                    capitalizeNext = false;
                }
            }
            capitalizedText = String.valueOf(arr);
        }

        return capitalizedText;
    }
}
