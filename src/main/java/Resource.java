/**
 * The type of InterfaceController.resourceRef, which the present code only clears; none of its
 * members are used.
 */
class Resource {
}
