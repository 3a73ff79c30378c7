final class MusicArchives {

	/** The music cache index (index 6). */
	static ComponentContext archive;
}
