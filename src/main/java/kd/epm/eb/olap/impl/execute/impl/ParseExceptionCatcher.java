/*
 * Supplies the localized messages raised while parsing rule expressions. The throw… methods raise
 * a ParseException at once, while the load… methods only return the text and leave it to the
 * caller to decide whether to throw it. Each message is fetched through ResManager by a resource
 * key under the epm-eb-olap project, with the Chinese text as its default. The formatted variants
 * fill the %1 and %2 placeholders from their arguments in order. No state is kept, so the methods
 * can be called in any order.
 */
package kd.epm.eb.olap.impl.execute.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class ParseExceptionCatcher {


    /**
     * Declared void but never returns normally. No throws clause is present, so ParseException
     * must be unchecked; callers need no try block, and the parse unwinds to whoever catches it.
     * Raised when a relationship function is used outside SumRange.
     */
    public static void throwException1(){
        throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在SumRange函数中使用。", "ParseExceptionCatcher_1", "epm-eb-olap"));
    }

    /**
     * The format arguments are reversed against the parameter order: the current dimension
     * dimNumber fills %1 and parentDimNumber fills %2. A call with parent "Entity" and current
     * "Account" therefore reads current Account, parent Entity.
     */
    public static void throwException2(String parentDimNumber,String dimNumber){
        throw new ParseException(ResManager.loadResFormat("关系函数嵌套时，维度必须与父函数对应维度相同。当前函数维度“%1”,父函数维度“%2”。", "ParseExceptionCatcher_3", "epm-eb-olap",dimNumber,parentDimNumber));
    }

    /**
     * Reports a relationship function whose member set is the same range the main dimension
     * already fixes.
     */
    public static void throwException3(){
        throw new ParseException(ResManager.loadKDString("关系函数指定的成员与主维度指定的成员范围相同。", "ParseExceptionCatcher_2", "epm-eb-olap"));
    }

    /**
     * Raised when the dataset that holds the rule's account member lacks the dimension named in
     * the relationship function.
     */
    public static void throwException4(){
        throw new ParseException(ResManager.loadKDString("当前规则科目成员所在数据集不包含关系函数中指定的维度。", "ParseExceptionCatcher_4", "epm-eb-olap"));
    }

    /**
     * Unlike the others, this text is not localized: the class name is appended to a fixed English
     * prefix, so "Foo" gives "unsupported function type:Foo".
     */
    public static void throwParseUtils1(String className){
        throw new ParseException("unsupported function type:"+className);
    }

    /**
     * Returns the same default text as loadNotDataSetString, but under key ParseExceptionCatcher_6
     * rather than _10, so the two can be translated separately.
     */
    public static String loadNoLink(){
        return ResManager.loadKDString("关系函数不允许跨数据集。", "ParseExceptionCatcher_6", "epm-eb-olap");
    }

    public static String loadNotDataSetString(){
        return ResManager.loadKDString("关系函数不允许跨数据集。", "ParseExceptionCatcher_10", "epm-eb-olap");
    }

    public static String loadNotPeriodOffset(){
        return ResManager.loadKDString("SumRange函数不允许与期间偏移变量共同使用。", "ParseExceptionCatcher_5", "epm-eb-olap");
    }

    public static String loadSumParam1Error(){
        return  ResManager.loadKDString("SumRange函数第一个参数必须是成员。", "ParseExceptionCatcher_11", "epm-eb-olap");
    }

    public static String loadSumParam2Error(){
        return  ResManager.loadKDString("SumRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_12", "epm-eb-olap");

    }
    
    public static String loadMaxParam2Error() {
    	return ResManager.loadKDString("Max函数的参数必须是成员或数值。","ParseExceptionCatcher_22", "epm-eb-olap");     	
    }
    
    public static String loadMaxRangeParam1Error() {
    	return ResManager.loadKDString("MaxRange函数第一个参数必须是成员。","ParseExceptionCatcher_23", "epm-eb-olap");   
    }
    
    public static String loadMaxRangeParam2Error() {
    	 return ResManager.loadKDString("MaxRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_24", "epm-eb-olap");
    }
    
    public static String loadMinParam2Error() {
    	return ResManager.loadKDString("Min函数的参数必须是成员或者数值。","ParseExceptionCatcher_25", "epm-eb-olap");     	
    }
    
    public static String loadMinRangeParam1Error() {
    	return ResManager.loadKDString("MinRange函数第一个参数必须是成员。","ParseExceptionCatcher_26", "epm-eb-olap");   
    }
    
    public static String loadMinRangeParam2Error() {
    	 return ResManager.loadKDString("MinRange函数第二个参数必须是关系函数。", "ParseExceptionCatcher_27", "epm-eb-olap");
    }
    
    public static String loadAttributeParam2Error() {
        return ResManager.loadKDString("Attribute函数第二个参数必须返回集合。", "ParseExceptionCatcher_13", "epm-eb-olap");
    }

    /**
     * The bound of 1 to 30 exists only in the message text; nothing in this class enforces it.
     */
    public static String loadAncestorParam3Error() {
        return ResManager.loadKDString("Ancestor函数第三个参数必须是1到30的正整数", "ParseExceptionCatcher_60", "epm-eb-olap");
    }



    public static String loadChildrenParam2Error() {
        return ResManager.loadKDString("Children函数第二个参数必须返回集合", "ParseExceptionCatcher_58", "epm-eb-olap");
    }

    public static String loadRelativeParam2Error() {
        return ResManager.loadKDString("Relative函数第二个参数必须返回集合。", "ParseExceptionCatcher_15", "epm-eb-olap");
    }
    
    public static String loadAbsError() {
    	return ResManager.loadKDString("ABS函数参数不正确。", "ParseExceptionCatcher_19", "epm-eb-olap");
    }
    
    public static String loadMonthError() {
    	return ResManager.loadKDString("Month函数参数错误。","ParseExceptionCatcher_51", "epm-eb-olap");
    }
    
    public static String loadAVGRangeError() {
    	return ResManager.loadKDString("AVGRange函数参数错误。","ParseExceptionCatcher_20", "epm-eb-olap");
    }
    
    public static String loadAVGRangeSError() {
    	return ResManager.loadKDString("AVGRangeS函数参数错误。","ParseExceptionCatcher_21", "epm-eb-olap");
    }
    
    public static String loadListError() {
    	return ResManager.loadKDString("List函数参数不正确。","ParseExceptionCatcher_28", "epm-eb-olap");
    }
    
    /**
     * Raised when the member range fixed by List's main dimension conflicts with the dimension
     * named in a nested relationship function.
     */
    public  static void throwListException(){
    	throw new ParseException(ResManager.loadKDString("List中主维度成员指定的成员范围与关系函数中指定的维度存在冲突。", "ParseExceptionCatcher_29", "epm-eb-olap"));
    }
    
    public static String loadDateParamError(){
    	return ResManager.loadKDString("Date函数参数不正确","ParseExceptionCatcher_52", "epm-eb-olap");		
    }
    
    /**
     * Broader than throwException1: any range function is an allowed parent here, not only
     * SumRange.
     */
    public  static void throwRangeException(){
    	throw new ParseException(ResManager.loadKDString("关系函数必须嵌套在范围函数中使用。", "ParseExceptionCatcher_31", "epm-eb-olap"));
    }
    
    public static String loadAVGRangeS1Error() {
    	return ResManager.loadKDString("AVGRangeS函数第一个参数必须是成员或数值。", "ParseExceptionCatcher_32", "epm-eb-olap");
    }
    
    public static String loadAVGRangeS2Error() {
    	return ResManager.loadKDString("AVGRangeS函数第二个参数必须返回集合。","ParseExceptionCatcher_33", "epm-eb-olap");
    }
    
    public static String loadAVGRange1Error() {
    	return ResManager.loadKDString("AVGRange函数第一个参数必须是成员或数值。","ParseExceptionCatcher_34", "epm-eb-olap");
    }
    
    public static String loadAVGRange2Error() {
    	return ResManager.loadKDString("AVGRange函数第二个参数必须返回集合。","ParseExceptionCatcher_35", "epm-eb-olap");
    }
    
    /**
     * IRR and NPV share resource keys 37 to 39, and only the constant name from ToolEnum.name()
     * differs. The same key therefore yields text naming IRR here and NPV in the loadNPV methods.
     */
    public static String loadIRR1Error(){
    	return ResManager.loadResFormat("%1函数第一个参数必须是成员。","ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.IRR.name());
    }
    
    public static String loadIRR2Error(){
    	return ResManager.loadResFormat("“%1”函数第二个参数必须返回集合。", "ParseExceptionCatcher_38", "epm-eb-olap",ToolEnum.IRR.name());
    }
    
    public static String loadIRR3Error(){
    	return ResManager.loadResFormat("“%1”函数第三个参数必须是数值。","ParseExceptionCatcher_39", "epm-eb-olap",ToolEnum.IRR.name());
    }
    
    public static String loadNPV1Error(){
    	return ResManager.loadResFormat("%1函数第一个参数必须是成员。","ParseExceptionCatcher_37", "epm-eb-olap",ToolEnum.NPV.name());
    }
    
    public static String loadNPV2Error(){
    	return ResManager.loadResFormat("“%1”函数第二个参数必须返回集合。", "ParseExceptionCatcher_38", "epm-eb-olap",ToolEnum.NPV.name());
    }
    
    public static String loadNPV3Error(){
    	return ResManager.loadResFormat("“%1”函数第三个参数必须是数值。","ParseExceptionCatcher_39", "epm-eb-olap",ToolEnum.NPV.name());
    }

    /**
     * The function name comes from the PeriodShift constant's name(), so renaming that enum
     * constant changes the message text.
     */
    public static String loadPeriodShift2Error(){
        return ResManager.loadResFormat("%1函数第二个参数必须是成员或者数值","ParseExceptionCatcher_50", "epm-eb-olap",ToolEnum.PeriodShift.name());

    }

    public static void throwGetAttributeNotInAttributeException(){
        throw new ParseException(ResManager.loadKDString("GetAttribute函数必须嵌套在Attribute函数中使用", "ParseExceptionCatcher_56", "epm-eb-olap"));
    }

    /**
     * As in throwException2, the order is swapped: attributeNumber fills %1 and
     * parentAttributeNumber fills %2.
     */
    public static void throwGetAttributeNotEqualsAttributeException(String parentAttributeNumber,String attributeNumber){
        throw new ParseException(ResManager.loadResFormat("GetAttribute函数嵌套在Attribute函数时，属性必须与父函数相同。当前函数属性(%1),父函数属性(%2)", "ParseExceptionCatcher_57", "epm-eb-olap",attributeNumber,parentAttributeNumber));
    }

    /**
     * The message states that Attribute takes four parameters; the count itself is checked by the
     * caller, not here.
     */
    public static String loadAttributeParamSizeError(){
        return  ResManager.loadKDString("Attribute函数必须要有四个参数", "ParseExceptionCatcher_55", "epm-eb-olap");

    }

    /**
     * Raised when the Attribute function is applied to the account dimension.
     */
    public static void throwAttributeUseAccountException(){
        throw new ParseException(ResManager.loadKDString("科目维度不能使用Attribute函数，请修改。", "ParseExceptionCatcher_62", "epm-eb-olap"));
    }

    /**
     * funcName is inserted into %1 as given, so the caller decides how the function is named to
     * the user.
     */
    public static void throwMemberException(String funcName){
        throw new ParseException(ResManager.loadResFormat("%1函数必须嵌套在Member函数中使用。", "ParseExceptionCatcher_63", "epm-eb-olap",funcName));
    }

    public static String loadParam2MemberError(String funcName){
        return ResManager.loadResFormat("%1函数第二个参数必须返回成员。", "ParseExceptionCatcher_64", "epm-eb-olap",funcName);
    }

    /**
     * The allowed parents are any range function or the GetNumber and GetName functions.
     */
    public static void throwRangeAndGetNumberGetNameException(String funcName){
        throw new ParseException(ResManager.loadResFormat("%1函数必须嵌套在范围函数或GetNumber、GetName函数中使用。", "ParseExceptionCatcher_54", "epm-eb-olap",funcName));
    }

    /**
     * Here the parameters keep their order: dimSet fills %1 and parentFunc fills %2. The error is
     * reported when a dimension in Member's dimension group lies outside the dataset of the
     * account member set by the main dimension of the enclosing math function.
     */
    public static void throwMemberDimGroupException(String dimSet,String parentFunc){
        throw new ParseException(ResManager.loadResFormat("Member函数中维度组合中的%1维度不在%2数学函数主维度成员指定的科目成员所在的数据集内。", "ParseExceptionCatcher_65", "epm-eb-olap",dimSet,parentFunc));
    }

}
