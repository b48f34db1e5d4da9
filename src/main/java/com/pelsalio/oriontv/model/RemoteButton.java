/*
 * Describes one button of a remote. A button has a named hit rectangle, which may also carry an IR
 * code with its frequency and pattern type, or it holds just a key-code string. Each constructor
 * fills only its own group of fields and leaves the rest null or 0.
 */
package com.pelsalio.oriontv.model;

import android.graphics.Rect;

import com.pelsalio.irsupport.patterns.PatternType;

public class RemoteButton {

    private Rect rect;
    private String keyCode;
    private int frequency;
    private int[] irCode;
    private PatternType patternType;
    private String name;
    private int rectEndX, rectStartX, rectEndY, rectStartY;


    public RemoteButton(String name, int rectStartX, int rectStartY, int rectEndX, int rectEndY, int frequency, int[] irCode, PatternType patternType) {
        this.frequency = frequency;
        this.irCode = irCode;
        this.patternType = patternType;

        this.rectStartX = rectStartX;
        this.rectEndX = rectEndX;
        this.rectStartY = rectStartY;
        this.rectEndY = rectEndY;

        // Rect takes left, top, right, bottom, so the start X/Y values are the top-left corner and
        // the end X/Y values the bottom-right.
        rect = new Rect(rectStartX, rectStartY, rectEndX, rectEndY);

        this.name = name;

    }
    public RemoteButton(String name, int rectStartX, int rectStartY, int rectEndX, int rectEndY) {

        this.rectStartX = rectStartX;
        this.rectEndX = rectEndX;
        this.rectStartY = rectStartY;
        this.rectEndY = rectEndY;

        rect = new Rect(rectStartX, rectStartY, rectEndX, rectEndY);

        this.name = name;

    }


    public RemoteButton(String keyCode) {
        this.keyCode = keyCode;
    }

    public Rect getRect() {
        return rect;
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getIrCode() {
        return irCode;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(String keyCode) {
        this.keyCode = keyCode;
    }

    public PatternType getPatternType() {
        return patternType;
    }

    @Override
    public String toString() {
        // Emits JSON-shaped text with the name and the four coordinates, such as {"name": "power",
        // "rectStartX":10, "rectEndX":50, "rectStartY":5, "rectEndY":30}.
        return "{\"name\": \"" + name + "\", \"rectStartX\":" + rectStartX + ", \"rectEndX\":" + rectEndX + ", \"rectStartY\":" + rectStartY + ", \"rectEndY\":" + rectEndY + "}";
    }
}
