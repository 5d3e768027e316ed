package com.rallanix.nanu.models;

/**
 *
 * Model for storing the color of the individual contact/number within a group message
 *
 */
public class NameColor {

    /**
     * Public mutable fields. The colour is kept as the caller's string, in whatever format it was
     * given.
     */
    public int position;
    public String participant;
    public String color;

    /**
     *
     * Constructor for namecolor object
     *
     * @param position
     * @param participant
     * @param color
     */
    public NameColor(int position, String participant, String color) {
        this.position = position;
        this.participant = participant;
        this.color = color;
    }


}
