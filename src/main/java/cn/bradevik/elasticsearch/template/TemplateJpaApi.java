/*
 * Turns a repository method's derived-query name, in Spring Data style such as
 * findByNameAndAgeGreaterThan, into an Elasticsearch bool query and runs it. runJpa first stores
 * the method's JpaSearch annotations in ElasticSearchConstant.JPA_SEARCH_CACHE. It then parses the
 * method name with PartTree and hands the call arguments to the parts in order, one to each part
 * that needs a value. from maps each part to a clause, and a SearchKeyword cached for the property
 * takes precedence over the default mapping by Part.Type. analysisIndex picks the indices, and
 * search runs the request with the first PageRequest argument, if there is one.
 */
package cn.bradevik.elasticsearch.template;

import cn.bradevik.elasticsearch.annotation.dsl.jpa.JpaSearch;
import cn.bradevik.elasticsearch.annotation.dsl.jpa.JpaSearchs;
import cn.bradevik.elasticsearch.constant.ElasticSearchConstant;
import cn.bradevik.elasticsearch.constant.enumeration.SearchKeyword;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.model.jpa.JpaBetween;
import cn.bradevik.elasticsearch.model.page.PageRequest;
import cn.bradevik.elasticsearch.scan.ElasticSearchEntityRepositoryDetail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.springframework.data.repository.query.parser.Part;
import org.springframework.data.repository.query.parser.PartTree;

public interface TemplateJpaApi extends Template,ElasticSearchTemplateApi{
    default  Object runJpa(ElasticSearchEntityRepositoryDetail entityRepositoryDetail,
                          Method method,
                          Object[] args,
                          String routing,
                          Class<?> entityClass,
                          String index){
        // An IOException from the steps below is rethrown as the unchecked GlobalSystemException.
        try {
            //分析注解
            analysisJpaSearchAnnotation(method);
            // Every argument goes into the list, including a PageRequest, and the builder takes
            // values from the front. A PageRequest placed before the query arguments would
            // therefore be consumed as a query value.
            List<Object> params = Arrays.stream(args).collect(Collectors.toList());
            BoolQueryBuilder boolQueryBuilder = buildBoolQueryWithJpa(method,null,params,entityClass);
            SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder().query(boolQueryBuilder);
            String[] indices = analysisIndex(method,args,index);
            SearchRequest searchRequest = new SearchRequest().routing(routing).indices(indices).source(searchSourceBuilder);
            // Only the first PageRequest argument is used; if there is none, null is passed to
            // search.
            Optional<PageRequest> pageRequestOptional = params.stream().filter(o->o instanceof PageRequest).map(o->(PageRequest)o).findFirst();
            return search(entityRepositoryDetail,method,searchRequest,pageRequestOptional.orElse(null));
        } catch (IOException e) {
            throw new GlobalSystemException(e);
        }
    }
    default void buildSearch(){

    }
    /**
     * Builds, once per method, a map from property name to SearchKeyword out of the method's
     * JpaSearchs and JpaSearch annotations. The check is repeated inside the lock so that two
     * threads racing on a new method do not both build the map.
     */
    default void analysisJpaSearchAnnotation(Method method){
        if(!ElasticSearchConstant.JPA_SEARCH_CACHE.containsKey(method)){
            synchronized (ElasticSearchConstant.JPA_SEARCH_CACHE){
                if(!ElasticSearchConstant.JPA_SEARCH_CACHE.containsKey(method)){
                    JpaSearchs jpaSearchs = method.getAnnotation(JpaSearchs.class);
                    JpaSearch jpaSearch = method.getAnnotation(JpaSearch.class);
                    List<JpaSearch> jpaSearchList = new ArrayList<>();
                    // A method with neither annotation gets no cache entry, so every call for it
                    // takes the lock and checks again.
                    if(Objects.nonNull(jpaSearchs) || Objects.nonNull(jpaSearch)){
                        if(Objects.nonNull(jpaSearchs) && jpaSearchs.value().length > 0 ){
                            jpaSearchList.addAll(Arrays.asList(jpaSearchs.value()));
                        }
                        if(Objects.nonNull(jpaSearch)){
                            jpaSearchList.add(jpaSearch);
                        }
                        // The JpaSearchs values come first and the single JpaSearch last. toMap
                        // throws IllegalStateException if two of them name the same property.
                        Map<String,SearchKeyword> jpaSearchConfig = jpaSearchList.stream().collect(Collectors.toMap(JpaSearch::value,JpaSearch::searchKeyword));
                        ElasticSearchConstant.JPA_SEARCH_CACHE.put(method,jpaSearchConfig);
                    }
                }
            }
        }
    }
    /**
     * Each OrPart becomes a bool of must clauses, and OrParts are joined with should. A part such as
     * True or IsNull takes no argument; another part with no argument left is skipped. If none is
     * left for an OrPart's first part, the whole OrPart is dropped. Returns the incoming base, null
     * here, when nothing is built.
     */
    default BoolQueryBuilder buildBoolQueryWithJpa(Method method,
                                                   BoolQueryBuilder base,
                                                   List<Object> args,
                                                   Class<?> entityClass) {
        // One iterator is shared by all OrParts, so values are handed out left to right across the
        // whole method name.
        Iterator<Object> argsIterator = args.iterator();
        // Parsing fails if the name refers to a property that entityClass does not have.
        PartTree tree = new PartTree(method.getName(),entityClass);
        BoolQueryBuilder pre = null;
        for (PartTree.OrPart node : tree) {
            BoolQueryBuilder current;
            Iterator<Part> parts = node.iterator();
            if(parts.hasNext()){
                Part part = parts.next();
                if(part.getNumberOfArguments() == 0 || argsIterator.hasNext()){
                    // At most one value is taken per part, even where Spring counts two, as for
                    // Between; that is why Between expects a single JpaBetween.
                    current = create(method,part,part.getNumberOfArguments() == 0 ? null : argsIterator.next());
                    while (parts.hasNext()){
                        part = parts.next();
                        if(part.getNumberOfArguments() == 0 || argsIterator.hasNext()){
                            // and adds the clause to the same bool, so all parts of one OrPart end
                            // up as must or mustNot clauses of a single bool.
                            current = and(method,part, current,part.getNumberOfArguments() == 0 ? null : argsIterator.next());
                        }
                    }
                    // Example for findByAOrBOrC. After A, base and pre are both A. At B, base
                    // equals pre, so base becomes a new bool with should clauses A and B. At C,
                    // base no longer equals pre, so C is added as a third should clause. A lone
                    // OrPart is returned as its own bool, with no should wrapper.
                    if(base == null){
                        base = pre = current;
                    }else{
                        base = base == pre ?  or(QueryBuilders.boolQuery().should(pre),current):or(base, current);
                        pre = current;
                    }
                }
            }
        }
        return base;
    }
    /**
     * create opens a fresh bool for the first part of an OrPart. and and from add clauses to the
     * builder they are given and return that same builder.
     */
    default BoolQueryBuilder create(Method method,Part part, Object value) {
        return from(method,part, QueryBuilders.boolQuery(), value);
    }

    default BoolQueryBuilder and(Method method, Part part, BoolQueryBuilder base, Object value) {
        return from(method,part, base, value);
    }

    /**
     * Adds query as a should clause of base and returns base itself.
     */
    default BoolQueryBuilder or(BoolQueryBuilder base, BoolQueryBuilder query) {
        return base.should(query);
    }
    default BoolQueryBuilder from(Method method,Part part,BoolQueryBuilder boolQueryBuilder, Object parameter){
        // Only the head segment of the property path is used as the field name.
        String key = part.getProperty().getSegment();
        Map<String,SearchKeyword> jpaSearchConfig = ElasticSearchConstant.JPA_SEARCH_CACHE.get(method);
        // A SearchKeyword configured through JpaSearch for this property replaces the mapping by
        // Part.Type, whatever keyword the method name used.
        if(Objects.nonNull(jpaSearchConfig) && jpaSearchConfig.containsKey(key)){
            SearchKeyword searchKeyword = jpaSearchConfig.get(key);
            return boolQueryBuilder.must(searchKeyword.getBuilder(key,parameter));
        }
        Part.Type type = part.getType();
        switch (type){
            // True and False take no argument, so the parameter is null here and the value is
            // fixed.
            case TRUE:
                return boolQueryBuilder.must(QueryBuilders.termQuery(key, Boolean.TRUE));
            case FALSE:
                return boolQueryBuilder.must(QueryBuilders.termQuery(key,Boolean.FALSE));
            // A negated simple property such as NameNot becomes a mustNot term query.
            case NEGATING_SIMPLE_PROPERTY:
                return boolQueryBuilder.mustNot(QueryBuilders.termQuery(key,parameter));
            // Like is mapped to an analyzed match query, not to a wildcard pattern.
            case LIKE:
                return boolQueryBuilder.must(QueryBuilders.matchQuery(key,parameter));
            case SIMPLE_PROPERTY:
                return boolQueryBuilder.must(QueryBuilders.termQuery(key,parameter));
            case REGEX:
                // String.valueOf turns a null argument into the text "null".
                return boolQueryBuilder.must(QueryBuilders.regexpQuery(key,String.valueOf(parameter)));
            case STARTING_WITH:
                return boolQueryBuilder.must(QueryBuilders.prefixQuery(key,String.valueOf(parameter)));
            case ENDING_WITH:
                // The argument gets a leading wildcard, so "son" becomes the pattern "*son".
                return boolQueryBuilder.must(QueryBuilders.wildcardQuery(key,"*" + parameter));
            case CONTAINING:
                return boolQueryBuilder.must(QueryBuilders.matchPhraseQuery(key,parameter));
            // After and GreaterThan both give an exclusive lower bound.
            case AFTER:
            case GREATER_THAN:
                return boolQueryBuilder.must(QueryBuilders.rangeQuery(key).gt(parameter));
            case GREATER_THAN_EQUAL:
                return boolQueryBuilder.must(QueryBuilders.rangeQuery(key).gte(parameter));
            case BEFORE:
            case LESS_THAN:
                return boolQueryBuilder.must(QueryBuilders.rangeQuery(key).lt(parameter));
            case LESS_THAN_EQUAL:
                return boolQueryBuilder.must(QueryBuilders.rangeQuery(key).lte(parameter));
            // JpaBetween supplies an exclusive lower bound (gt) and an inclusive upper bound
            // (lte). A null side leaves that side open, and if both are null the range has no
            // bounds.
            case BETWEEN:{
               if(!(parameter instanceof JpaBetween)){
                   throw new GlobalSystemException("使用 between时,与之对应的参数必须是 JpaBwtween ");
               }
               JpaBetween jpaBetween = (JpaBetween)parameter;
               RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery(key);
                if(Objects.nonNull(jpaBetween.getGt())){
                    rangeQueryBuilder.gt(jpaBetween.getGt());
                }
                if(Objects.nonNull(jpaBetween.getLte())){
                    rangeQueryBuilder.lte(jpaBetween.getLte());
                }
                return boolQueryBuilder.must(rangeQueryBuilder);
            }
            // IsNull matches documents where the field does not exist.
            case IS_NULL:
                return boolQueryBuilder.mustNot(QueryBuilders.existsQuery(key));
            case IS_NOT_NULL:
                return boolQueryBuilder.must(QueryBuilders.existsQuery(key));
            // In takes the whole Collection as a terms query; NotIn puts the same query under
            // mustNot.
            case IN:
                if(!(parameter instanceof Collection)){
                    throw new GlobalSystemException("in params not instanceof Collection");
                }
                return boolQueryBuilder.must(QueryBuilders.termsQuery(key,(Collection) parameter));
            case NOT_IN:
                if(!(parameter instanceof Collection)){
                    throw new GlobalSystemException("not in params not instanceof Collection");
                }
                return boolQueryBuilder.mustNot(QueryBuilders.termsQuery(key,(Collection)parameter));

            // Any other type, such as NotLike, IsEmpty or Near, throws a plain RuntimeException
            // rather than GlobalSystemException.
            default:
                throw new RuntimeException("Illegal criteria found '" + type + "'.");
        }
    }

}
