final class TickSync {

	// Only its class object is used, as the lock of the timer steps (InterfaceController.tickTimer).
}
