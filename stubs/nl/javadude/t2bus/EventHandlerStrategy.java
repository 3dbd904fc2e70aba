// Stand-in for the T2Bus event-bus library, which no registry serves: decides how each handler
// call is made (in this thread, on an executor, ...).
package nl.javadude.t2bus;

public interface EventHandlerStrategy {

    void handle(Runnable handlerCall);
}
