final class LabelHolder {

	/** Cache indexes whose reference-table checksums go into the login block (Node.processLogin). */
	static ResourceRequest primary;
	static ResourceRequest secondary;
}
