package com.meltatia.card;

/**
 * A card found in the contactless reader's field.
 */
public interface Card {
	/**
	 * For the card kinds here, this is the same array the card was built with.
	 */
	byte[] getID();
}
