/** A boolean that one thread sets and another reads. */
class SignalFlag {
    volatile boolean value;

    SignalFlag(boolean value) {
        this.value = value;
    }
}
