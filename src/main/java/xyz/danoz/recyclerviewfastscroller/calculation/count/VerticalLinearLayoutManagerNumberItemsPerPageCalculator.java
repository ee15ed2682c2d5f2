package xyz.danoz.recyclerviewfastscroller.calculation.count;

/**
 * Implements the interface and adds no members or behaviour.
 */
public class VerticalLinearLayoutManagerNumberItemsPerPageCalculator implements NumberItemsPerPageCalculator {

}
