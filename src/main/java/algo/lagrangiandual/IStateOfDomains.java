/*
 * Declares no members, so any class may implement it freely.
 */
package algo.lagrangiandual;

public interface IStateOfDomains {

}
