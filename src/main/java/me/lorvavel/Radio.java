package me.lorvavel;

/**
 * One station of the list that RadioService.getlist returns. Retrofit's Gson fills the fields by
 * their names from the server's JSON.
 */
public class Radio {
    private String name;
    private String lang;
    private String url;

    public String getName() {
        return name;
    }

    public String getLang() {
        return lang;
    }

    public String getUrl() {
        return url;
    }
}
