package ru.almelor.and.app.flashoncallplus.mini_game;

/**
 * Пункт меню Hint: its title and its price in hints
 */
public class HintMenu {

    String title;
    int price;

    /**
     * A plain holder; the fields are package-private, so other mini_game classes can reach them
     * directly.
     */
    public HintMenu(String title, int price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }
}
