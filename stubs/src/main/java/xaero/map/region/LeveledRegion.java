package xaero.map.region;

/** Stand-in for Xaero's base class of regions. */
public abstract class LeveledRegion {
}
