// Stand-in for the maker's Canary add-on (a memory-leak watcher): watches nothing.
package net.vallara.canary;

public class Canary {
    public static final RefWatcher refWatcher = new RefWatcher();

    public static class RefWatcher {
        public void watch(Object watchedReference) {
        }
    }
}
