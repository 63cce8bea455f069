/*
 * Creates a new template from its lower-case name; each result starts with zero width and height
 * until the caller sets them.
 */
package com.fenbevel.phototwist.myapplication.template;

public class TemplateFactory {

    /**
     * Get an path instance by it name.
     * @param src
     * @return
     */
    public static AbstractTemplate getTemplate(String src){
        // Stays null for any name not listed below, so callers must check the result.
        AbstractTemplate template = null;
        // Matching is exact and case-sensitive, and a null src makes the switch throw
        // NullPointerException.
        switch (src) {
            case "postcard":
                template = new Postcard();
                break;
            case "zigzag":
                template = new ZigZag();
                break;
            case "hband":
                template = new HBand();
                break;
            case "vband":
                template = new VBand();
                break;
            case "circle":
                template = new Circle();
                break;
            case "star":
                template = new Star();
                break;
            case "diagonal":
                template = new Diagonal();
                break;
            case "triangle":
                template = new Triangle();
                break;

        }
        return template;
    }
}
