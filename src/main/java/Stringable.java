/**
 * Implemented by Sprite2, the game's string class. The present code uses no members of it.
 */
interface Stringable {
}
