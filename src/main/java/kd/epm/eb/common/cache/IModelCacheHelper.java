package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * The metadata of one model as the program reads it: the model, its dimensions with their member
 * trees and views, its datasets and business models. A view id of null or 0 means the dimension's
 * own tree.
 */
public interface IModelCacheHelper {

    Model getModelobj();

    /**
     * Callers in this module treat null as "no such dimension".
     */
    Dimension getDimension(String dimNumber);

    Dimension getDimension(Long dimId);

    /** The dimensions of a dataset (or of a business model) in their order. */
    List<Dimension> getDimensionList(Long datasetId);

    List<Dimension> getDimensionListByBusModel(Long busModelId);

    /** The dimensions of a dataset keyed by number, in their order. */
    Map<String, Dimension> getDimensionMap(Long datasetId);

    String[] getDimensionNums(Long datasetId);

    /**
     * The result is passed as the business model to the permission lookups, where null or 0
     * accepts rows of every business model.
     */
    Long getBusModelByDataSet(Long datasetId);

    Dataset getDataSet(Long datasetId);

    /** Dimension number -> view id of the dataset's business model. */
    Map<String, Long> getViewsByDataSet(Long datasetId);

    Map<String, Long> getViewsByBusModel(Long busModelId);

    /**
     * Callers pass view 0 to read the dimension tree and handle a null result.
     */
    Member getMember(String dimNumber, Long viewId, String number);

    /**
     * Permission lookups fall back from the view to view 0 when this returns null.
     */
    Member getMember(String dimNumber, Long viewId, Long memberId);

    /** The member expanded by a range (RangeEnum index); members of the invisible source are left out. */
    List<Member> getMember(String dimNumber, Long viewId, String number, int rangeIndex);

    /** Like getMember with a range, members of the invisible source included. */
    List<Member> getMemberIncludeCosmic(String dimNumber, Long viewId, String number, int rangeIndex);

    /** The member in the business model's view of the dimension, else in the dimension tree, else in any view. */
    Member getMemberByAnyView(Long busModelId, String dimNumber, String number);

    Member getMemberByAnyView(String dimNumber, Long memberId);

    List<Member> getMembers(Long viewId, String dimNumber);

    List<Member> getMembers(String dimNumber, Long viewId, List<Long> memberIds);

    List<Member> getMembers(String dimNumber, Long viewId, Set<String> numbers);

    List<Member> getMembers(Dimension dimension, Long viewId, Set<String> numbers);

    /**
     * The example passes view 0 for a dimension's own tree.
     */
    Member getRootMember(String dimNumber, Long viewId);

    Member getParent(Long viewId, Member member);

    /** The ancestors, nearest first. */
    List<Member> getParents(Long viewId, Member member, boolean includeSelf);

    List<Member> getBrother(Long viewId, Member member, boolean includeSelf);

    /** The direct children (onlyDirect) or all descendants, in tree order. */
    List<Member> getChildren(Member member, boolean onlyDirect);

    /** All descendants depth first in dseq order, the member itself first when includeSelf. */
    List<Member> getAllChildrenSort(Member member, boolean includeSelf);

    /** The numbers of the leaf descendants of a member. */
    List<String> getLeafOfNumbers(Member member);

    /** The member offset periods away on the same level of the dimension tree; null past either end. */
    Member getMemberOffset(String dimNumber, String number, int offset);

    /** The members on the level of from, from its position to that of to. */
    List<Member> getMemberBetween(String dimNumber, String from, String to, boolean includeEnds);
}
