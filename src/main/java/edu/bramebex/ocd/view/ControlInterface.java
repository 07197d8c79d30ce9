package edu.bramebex.ocd.view;

import edu.bramebex.ocd.util.Pair;

import java.util.List;

public interface ControlInterface {
	Object getAnomalies();
	
	Object getSpecs();
	
	/**
	 * Each pair becomes an OptionBean row in the control page's mutableOptions list.
	 */
	List<Pair<String,String>> getMutableOptions();
	
	List<Pair<String,String>> getImmutableOptions();
	
	/** Reset the monitor with a new set of options.
	 * @param newOptions  The new options for the monitor
	 */
	void reset(List<Pair<String,String>> newOptions);
}
