package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.DeletedSearchIndex;
import com.zallavia.pcbd.domain.SearchIndex;

/**
 * The queues of the search indexer, shared by all clouds (each entry names its cloud) and kept in the
 * main database: files to index and devices or files whose index entries are to be removed.
 */
@Repository("searchIndexDao")
public class SearchIndexDao extends BaseDao {

	public void addFileToBeIndexed(SearchIndex searchIndex) {
		main().insert(searchIndex);
	}

	public void addDeleteIndex(DeletedSearchIndex deletedSearchIndex) {
		main().insert(deletedSearchIndex);
	}
}
