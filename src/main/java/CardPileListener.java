public interface CardPileListener {
	

	/**
	 * Called when a card belonging to this pile is picked.
	 */
	public void onSelect(SpriteLayer pile);
	/**
	 * Called when a card is dropped.
	 */
	public void onDrop(SpriteLayer pile, Sprite card);

	/**
	 * Selects whether the card can be picked up.  Useful
	 * to prevent the user from picking up some cards.
	 */
	public boolean canPick(SpriteLayer pile);

	/**
	 * If true then cards may be placed on top of this pile.
	 */
	public boolean canDrop(SpriteLayer layer);
	/**
	 * Lets the listener decide hit testing for its pile.
	 */
	public boolean containsPoint(SpriteLayer layer, int x, int y);
	public void onIndexSelected(SpriteLayer layer, int index);

	
	
}
