/*
 * Stand-in for fastexcel's StyleSetter (see Workbook for why): gathers one cell's border, number
 * format, fill and font flags, and set() gives the cell the workbook's matching style.
 */
package org.dhatim.fastexcel;

import java.util.Arrays;

public class StyleSetter {
    private final Workbook workbook;
    private final Worksheet.Cell cell;
    private String border;
    private String format;
    private String fill;
    private String font = "";

    StyleSetter(Workbook workbook, Worksheet.Cell cell) {
        this.workbook = workbook;
        this.cell = cell;
    }

    // A border style such as "thin", on all four sides.
    public StyleSetter borderStyle(String style) {
        border = style;
        return this;
    }

    public StyleSetter format(String numberFormat) {
        format = numberFormat;
        return this;
    }

    // A solid fill of an RGB colour such as "FFFF00".
    public StyleSetter fillColor(String rgb) {
        fill = rgb;
        return this;
    }

    public StyleSetter bold() {
        font += "<b/>";
        return this;
    }

    public StyleSetter italic() {
        font += "<i/>";
        return this;
    }

    public StyleSetter strikethrough() {
        font += "<strike/>";
        return this;
    }

    public StyleSetter underlined() {
        font += "<u/>";
        return this;
    }

    public void set() {
        String sides = "";
        if (border != null) {
            for (String side : new String[] {"left", "right", "top", "bottom"}) {
                sides += "<" + side + " style=\"" + Workbook.escape(border) + "\"/>";
            }
        }
        cell.style = workbook.styleIndex(Arrays.asList(
            format,
            "<font>" + font + "<sz val=\"11\"/><name val=\"Calibri\"/></font>",
            fill == null ? "<fill><patternFill patternType=\"none\"/></fill>"
                : "<fill><patternFill patternType=\"solid\"><fgColor rgb=\"FF" + Workbook.escape(fill) + "\"/></patternFill></fill>",
            "<border>" + sides + "</border>"
        ));
    }
}
