package com.selbero.azimov.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Handles the HTML list tags that Html.fromHtml does not know (ul, ol, li).
 */
public class AzimovTagHandler implements Html.TagHandler {

    private boolean mOrdered;
    private int mIndex;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul")) {
            mOrdered = false;
            newLine(output);
        } else if (tag.equalsIgnoreCase("ol")) {
            mOrdered = true;
            mIndex = 0;
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                newLine(output);
                if (mOrdered) {
                    mIndex++;
                    output.append("\t").append(String.valueOf(mIndex)).append(". ");
                } else {
                    output.append("\t\u2022 ");
                }
            } else {
                newLine(output);
            }
        }
    }

    private void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
