/**
 * Type of InterfaceScreen.currentPanel and of the entries of InterfaceScreen.panelList. The
 * present code only keeps and clears these references, so the type has no members.
 */
final class GamePanel {
}
