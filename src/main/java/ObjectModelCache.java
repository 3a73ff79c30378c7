final class ObjectModelCache {

	/** Finished loc models by id, type and orientation (ActorDefinition's model lookup). */
	static WidgetCache models = new WidgetCache(30);
}
