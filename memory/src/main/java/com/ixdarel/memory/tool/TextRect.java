package com.ixdarel.memory.tool;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Text wrapped into a rectangle: prepare breaks it into lines that fit, draw paints them. Lines
 * that would go past the maximum height are dropped.
 */
public class TextRect {

    private Paint inv_paint;
    private ArrayList<String> is_lines = new ArrayList<>();
    private int ii_line_height = 0;
    private int ii_ascent = 0;

    public TextRect(Paint anv_paint) {
        inv_paint = anv_paint;
    }

    /**
     * Breaks the text at spaces and new lines. A word wider than ai_max_width gets a line of its
     * own. Returns the height of the kept lines.
     */
    public int prepare(String as_text, int ai_max_width, int ai_max_height) {
        Paint.FontMetricsInt lnv_metrics = inv_paint.getFontMetricsInt();
        ii_ascent = -lnv_metrics.ascent;
        ii_line_height = lnv_metrics.descent - lnv_metrics.ascent;
        is_lines.clear();

        for (String ls_paragraph : as_text.split("\n")) {
            String ls_line = "";
            for (String ls_word : ls_paragraph.split(" ")) {
                String ls_try = ls_line.equals("") ? ls_word : ls_line + " " + ls_word;
                if (!ls_line.equals("") && inv_paint.measureText(ls_try) > ai_max_width) {
                    is_lines.add(ls_line);
                    ls_line = ls_word;
                } else {
                    ls_line = ls_try;
                }
            }
            is_lines.add(ls_line);
        }

        while (is_lines.size() > 1 && is_lines.size() * ii_line_height > ai_max_height) {
            is_lines.remove(is_lines.size() - 1);
        }
        return is_lines.size() * ii_line_height;
    }

    /**
     * ai_x is the left edge, centre or right edge as the paint aligns text; ai_y is the top.
     */
    public void draw(Canvas anv_canvas, int ai_x, int ai_y) {
        for (int li_i = 0; li_i < is_lines.size(); li_i++) {
            anv_canvas.drawText(is_lines.get(li_i), ai_x, ai_y + ii_ascent + li_i * ii_line_height, inv_paint);
        }
    }
}
