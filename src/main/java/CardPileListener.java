public interface CardPileListener {
	

	/**
	 * Called when the layer's duration runs out.
	 */
	public void onTimeout(SpriteLayer pile);
	/**
	 * Called when a card is dropped.
	 */
	public void onDrop(SpriteLayer pile, Sprite card);

	/**
	 * Called once every frame while the layer is enabled; the result is not used.
	 */
	public boolean onFrame(SpriteLayer pile);

	/**
	 * If true then cards may be placed on top of this pile.
	 */
	public boolean canDrop(SpriteLayer layer);
	/**
	 * Called when an effect of the layer of the given kind reports an event.
	 */
	public boolean onWidgetEvent(SpriteLayer layer, int kind, int event);
	public void onScheduledEvent(SpriteLayer layer, int event);

	
	
}
