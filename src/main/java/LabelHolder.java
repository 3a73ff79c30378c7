final class LabelHolder {

	/**
	 * Cache indexes 1 and 2; the checksums of their reference tables go into the login block
	 * (Node.processLogin) with those of the other indexes.
	 */
	static ResourceRequest primary;
	/**
	 * Cache index 2; the counterpart of primary.
	 */
	static ResourceRequest secondary;
}
