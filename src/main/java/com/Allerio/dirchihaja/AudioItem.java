package com.Allerio.dirchihaja;

/**
 * <p>One track of a playlist: the address it is fetched from, its title, its description and its
 * type.</p>
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
