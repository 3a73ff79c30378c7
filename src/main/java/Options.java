final class Options {

	/** When set, the options of an NPC are passed through CachedFile.mergePaletteTexts. */
	static boolean lockFlag;
}
