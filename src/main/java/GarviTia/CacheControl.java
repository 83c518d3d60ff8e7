/*
 * Holds cache-control settings: a no-cache flag, four numeric ages and three directive strings
 * kept in FrameLogger holders. The constructor creates the holders and then calls reset, which
 * sets every age to -1 and clears the holders. Directive accessors read and write through the
 * holders' getValue and setValue. clone gives the copy fresh holders filled with the current
 * directive text, so the two objects never share a holder.
 */
package GarviTia;

public class CacheControl implements Cloneable {
    private boolean noCache;
    private long maxAge;
    /**
     * Directive text lives in these holders, not in String fields, which is why clone must rebuild
     * them.
     */
    private FrameLogger publicDirectives;
    private FrameLogger privateDirectives;
    private FrameLogger extensions;

    private long sharedMaxAge;
    private long staleWhileRevalidate;
    private long staleIfError;

    public CacheControl() {
        publicDirectives = new FrameLogger();
        privateDirectives = new FrameLogger();
        extensions = new FrameLogger();
        // reset calls clear on all three holders, so it has to run after they are created.
        reset();
    }

    public void reset() {
        noCache = false;
        // -1 is the unset value for every age; a fresh or reset object reports -1 from all four
        // getters.
        staleIfError = -1;
        staleWhileRevalidate = -1;
        sharedMaxAge = -1;
        maxAge = -1;
        publicDirectives.clear();
        privateDirectives.clear();
        extensions.clear();
    }

    public boolean isNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Returns whatever the holder's getValue yields, so the result follows the holder's own rules
     * for empty text.
     */
    public String getPublicDirectives() {
        return publicDirectives.getValue();
    }

    public void setPublicDirectives(String publicDirectives) {
        this.publicDirectives.setValue(publicDirectives);
    }

    public String getPrivateDirectives() {
        return privateDirectives.getValue();
    }

    public void setPrivateDirectives(String privateDirectives) {
        this.privateDirectives.setValue(privateDirectives);
    }

    public String getExtensions() {
        return extensions.getValue();
    }

    public void setExtensions(String extensions) {
        this.extensions.setValue(extensions);
    }

    public long getSharedMaxAge() {
        return sharedMaxAge;
    }

    public void setSharedMaxAge(long sharedMaxAge) {
        this.sharedMaxAge = sharedMaxAge;
    }

    public long getStaleWhileRevalidate() {
        return staleWhileRevalidate;
    }

    public void setStaleWhileRevalidate(long staleWhileRevalidate) {
        this.staleWhileRevalidate = staleWhileRevalidate;
    }

    public long getStaleIfError() {
        return staleIfError;
    }

    public void setStaleIfError(long staleIfError) {
        this.staleIfError = staleIfError;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        CacheControl copy = (CacheControl) super.clone();
        // Object.clone copied the holder references; without new holders, setting a directive on
        // the copy would change the original too.
        copy.publicDirectives = new FrameLogger();
        copy.privateDirectives = new FrameLogger();
        copy.extensions = new FrameLogger();
        // Values are read from this object and written into the copy's new holders.
        copy.setPublicDirectives(getPublicDirectives());
        copy.setPrivateDirectives(getPrivateDirectives());
        copy.setExtensions(getExtensions());
        return copy;
    }
}
