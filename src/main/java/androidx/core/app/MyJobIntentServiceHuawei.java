/*
 * A JobIntentService base class whose dequeueWork catches a SecurityException thrown while taking
 * the next work item and returns null instead. Any other exception from the base queue read still
 * propagates to the caller.
 */
package androidx.core.app;

/**
 * Sits in JobIntentService's package so it can override the package-private dequeueWork.
 */
public abstract class MyJobIntentServiceHuawei extends JobIntentService {

    // A SecurityException while reading the work queue is treated as no pending work.
    @Override
    GenericWorkItem dequeueWork() {
        GenericWorkItem item;
        try {
            item = super.dequeueWork();
        }catch (SecurityException e){
            item = null;
        }
        return item;
    }
}
