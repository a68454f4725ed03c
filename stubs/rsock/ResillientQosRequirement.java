// Stand-in for the rsock library's ResillientQosRequirement: holds the ttl only.
package rsock;

public class ResillientQosRequirement {
	private long ttl;

	public ResillientQosRequirement(long ttl){
		this.ttl=ttl;
	}
}
