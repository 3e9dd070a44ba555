/*
 * Declares callbacks for a view appearing and being about to disappear.
 */
package app.analytics;

public interface ItemClickHandler {
    void viewDidAppear();

    void viewWillDisappear();
}
