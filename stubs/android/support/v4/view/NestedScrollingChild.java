// Stand-in for the support library's NestedScrollingChild interface: the framework View already has its methods.
package android.support.v4.view;

public interface NestedScrollingChild {
}
