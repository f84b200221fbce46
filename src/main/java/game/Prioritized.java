package game;

/**
 * Prioritized objects have a priority that will be used when drawing a
 * collection of them.
 */

public interface Prioritized {

    /**
     * Return the priority
     *
     * @return this.priority
     */
    
    public int getPriority();
}
