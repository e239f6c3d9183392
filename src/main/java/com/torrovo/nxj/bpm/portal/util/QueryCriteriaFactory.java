/*
 * Builds QueryCriteria for process queries, addressing the process either by BPMObjectId or by
 * LabelPath. The short overloads set mustBeDefinition, mustBeInstance and mustBeRoot to false and
 * pass the include flags to the full overloads. The full overloads copy each argument onto one new
 * QueryCriteria. buildBasicCriteria asks for depth 1 with operands, statuses, policies and parent
 * all included.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
public class QueryCriteriaFactory {   
    
    public QueryCriteria buildCriteria(BPMObjectId id, 
                                       int depth,
			               boolean includeOperands,
			               boolean includeStatuses,
			               boolean includePolicies,
			               boolean includeParent)   {
	// Only the three must-be flags are fixed here; depth and the include flags pass through
	// unchanged.
	return buildCriteria(id, depth, false, false, 
                             false, includeOperands, 
                             includeStatuses, includePolicies, includeParent);
    }
    
    public QueryCriteria buildCriteria(BPMObjectId id, 
                                       int depth, 
				       boolean mustBeDefinition,
				       boolean mustBeInstance,
				       boolean mustBeRoot,
				       boolean includeOperands,
				       boolean includeStatuses,
				       boolean includePolicies,
				       boolean includeParent)   {

	// Build a query criteria.
	QueryCriteria criteria = new QueryCriteria();

	// Set the process id of the process object we want to query.
	criteria.setProcessId(id);

	// Specify the querying depth.
	criteria.setDepth(depth); 
        // Each flag is copied as given. Depth is not range-checked here, so the caller's value
        // reaches the criteria as is.
        criteria.setMustBeDefinition(mustBeDefinition); 
        criteria.setMustBeInstance(mustBeInstance); 
        criteria.setMustBeRoot(mustBeRoot); 
        criteria.setIncludeOperands(includeOperands);
        criteria.setIncludeStatuses(includeStatuses);  
        criteria.setIncludePolicies(includePolicies);    
        criteria.setIncludeParent(includeParent);
    
	return criteria;
    }      

    public QueryCriteria buildCriteria(LabelPath path, 
                                       int depth,
			               boolean includeOperands,
			               boolean includeStatuses,
			               boolean includePolicies,
			               boolean includeParent)   {
	return buildCriteria(path, depth, false, false, 
                             false, includeOperands, 
                             includeStatuses, includePolicies, includeParent);
    }
    
    public QueryCriteria buildCriteria(LabelPath path, 
                                       int depth, 
				       boolean mustBeDefinition,
				       boolean mustBeInstance,
				       boolean mustBeRoot,
				       boolean includeOperands,
				       boolean includeStatuses,
				       boolean includePolicies,
				       boolean includeParent)   {

	// Build a query criteria.
	QueryCriteria criteria = new QueryCriteria();

	// Set the label path of the process object we want to query.
	criteria.setProcessLabelPath(path);

	// Specify the querying depth.
	criteria.setDepth(depth); 
        criteria.setMustBeDefinition(mustBeDefinition); 
        criteria.setMustBeInstance(mustBeInstance); 
        criteria.setMustBeRoot(mustBeRoot); 
        criteria.setIncludeOperands(includeOperands);
        criteria.setIncludeStatuses(includeStatuses);  
        criteria.setIncludePolicies(includePolicies);    
        criteria.setIncludeParent(includeParent);
    
	return criteria;
    }      
    
    public QueryCriteria buildBasicCriteria(String processId) {
	// The String id is wrapped in a BPMObjectId, so this gives the same criteria as the
	// BPMObjectId form below with an equal id.
	return buildCriteria(new BPMObjectId(processId),1,true,true, true, true);
    }

    public QueryCriteria buildBasicCriteria(BPMObjectId processId) {
	return buildCriteria(processId,1,true,true, true, true);
    }   
}
