package game;

/**
 * An interface for things seeking to listen
 */

public interface Listener {
    
    /**
     * The _only_ method that must be implemented by
     * listeners is this onResult method
     *
     * @param resultCode an int key for the result
     * @param result an Object
     */
    
    public void onResult(int resultCode, Object result);
}
