package kotlinx.coroutines;

/**
 * Job whose i() always returns false and whose o() always returns true.
 */
public final class SupervisorJobImpl extends JobSupport implements Job {
    public final boolean f;

    public SupervisorJobImpl(Job parent) {
        super(true);
        u(parent);
        // f is computed once here, so later changes to the parent chain do not update it.
        f = L();
    }

    @Override
    public boolean n() {
        return this.f;
    }

    @Override
    public boolean i(Throwable cause) {
        return false;
    }

    @Override
    public boolean o() {
        return true;
    }

    // Walks up the parent jobs and reports whether any ancestor answers true from n().
    public final boolean L() {
        // A parent handle that is not a ChildHandleNode counts as having no parent, and the result
        // is false.
        ChildHandle parentHandle = (ChildHandle) this._parentHandle;
        JobNode parentNode = (ChildHandleNode) (!(parentHandle instanceof ChildHandleNode) ? null : parentHandle);
        if (parentNode != null) {
            JobSupport jobSupport = (JobSupport) parentNode.h;
            if (jobSupport != null) {
                // Stops with true at the first ancestor whose n() is true. Returns false when the
                // chain ends at a non-node handle or a null h.
                while (!jobSupport.n()) {
                    ChildHandle childHandle = (ChildHandle) jobSupport._parentHandle;
                    if (!(childHandle instanceof ChildHandleNode)) {
                        childHandle = null;
                    }
                    JobNode node = (ChildHandleNode) childHandle;
                    if (node == null) {
                        return false;
                    }
                    jobSupport = (JobSupport) node.h;
                    if (jobSupport == null) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
