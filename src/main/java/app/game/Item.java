package app.game;

/** A Property held in a row of values (NumberItem, ShortAttribute, TextValue). */
public abstract class Item extends Property {
}
