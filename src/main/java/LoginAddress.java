/**
 * The looked-up address of the last login shown on the welcome screen (GameText.loginAddress):
 * the numeric IPv4 address and, once the reverse lookup has answered, the host name.
 */
final class LoginAddress {

	/**
	 * The address as one int, first octet in the top byte.
	 */
	int address;
	/**
	 * The host name found for address, or null while there is none.
	 */
	String hostName;
}
