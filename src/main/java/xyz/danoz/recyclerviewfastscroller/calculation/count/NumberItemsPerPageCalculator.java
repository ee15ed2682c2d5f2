package xyz.danoz.recyclerviewfastscroller.calculation.count;

/**
 * Interface with no members. It only marks implementing types.
 */
public interface NumberItemsPerPageCalculator {

}
