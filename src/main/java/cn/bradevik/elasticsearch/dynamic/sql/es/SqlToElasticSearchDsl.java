/*
 * Translates one MySQL-dialect SELECT, parsed by druid, into an Elasticsearch SearchRequest.
 * toSearchRequest checks the statement shape and maps the table to the index name, the WHERE tree
 * to a query, ORDER BY items to field sorts, and a non-star column list to _source includes. The
 * WHERE tree is built by query, binary and junction calling one another recursively. column and
 * value turn identifiers and literals into field names and Java values. Every shape they do not
 * recognise throws GlobalSystemException, and all methods are static with no shared state.
 */
package cn.bradevik.elasticsearch.dynamic.sql.es;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLAllColumnExpr;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNotExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumericLiteralExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.parser.ParserException;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * <p>
 * 将一条简单的 SQL SELECT 语句 (druid, MySQL 语法) 转换为 Elasticsearch 的 SearchRequest:
 * FROM 表名即索引名, WHERE 转为 query (无 WHERE 时为 match_all), ORDER BY 转为 sort,
 * 列清单 (非 *) 转为 _source includes.
 * </p>
 * Anything outside that subset (joins, sub-queries, group by, limit, functions, ...) throws
 * GlobalSystemException.
 */
public class SqlToElasticSearchDsl {

    /**
     * @param sql 一条 SELECT 语句
     * @return 以 FROM 表名为索引的 SearchRequest
     */
    public static SearchRequest toSearchRequest(String sql) {
        // Null, empty or whitespace-only input is rejected before parsing.
        if (StringUtils.isBlank(sql)) {
            throw new GlobalSystemException("sql is blank");
        }
        List<SQLStatement> statements;
        try {
            // Druid parse errors are wrapped, so callers only ever see GlobalSystemException.
            statements = SQLUtils.parseStatements(sql, DbType.mysql);
        } catch (ParserException e) {
            throw new GlobalSystemException(e);
        }
        // Exactly one statement is allowed, and it must be a SELECT; "select 1; select 2" parses
        // to two statements and is rejected.
        if (statements.size() != 1 || !(statements.get(0) instanceof SQLSelectStatement)) {
            throw new GlobalSystemException("only one select statement is supported: {}", sql);
        }
        SQLSelect select = ((SQLSelectStatement) statements.get(0)).getSelect();
        // WITH clauses are rejected, as is any query that is not a plain query block, such as a
        // union.
        if (Objects.nonNull(select.getWithSubQuery()) || !(select.getQuery() instanceof SQLSelectQueryBlock)) {
            throw new GlobalSystemException("unsupported select: {}", sql);
        }
        SQLSelectQueryBlock query = (SQLSelectQueryBlock) select.getQuery();
        // Limit and order-by can sit on the SQLSelect or on the query block, and both places are
        // checked here. ORDER BY on the block is the one form allowed, and it is handled below. A
        // non-zero distinct option means DISTINCT or a similar keyword was written.
        if (Objects.nonNull(select.getOrderBy()) || Objects.nonNull(select.getLimit()) || Objects.nonNull(query.getGroupBy())
                || Objects.nonNull(query.getLimit()) || query.getDistionOption() != 0) {
            throw new GlobalSystemException("group by, limit and distinct are not supported: {}", sql);
        }
        // 只支持单表, 且不带别名
        if (!(query.getFrom() instanceof SQLExprTableSource) || StringUtils.isNotEmpty(query.getFrom().getAlias())) {
            throw new GlobalSystemException("only one table without alias is supported: {}", sql);
        }
        // The table expression goes through column, so a qualified name such as db.tbl becomes the
        // index "db.tbl".
        String index = column(((SQLExprTableSource) query.getFrom()).getExpr());

        SearchSourceBuilder source = new SearchSourceBuilder();
        // With no WHERE clause every document matches.
        source.query(Objects.isNull(query.getWhere()) ? QueryBuilders.matchAllQuery() : query(query.getWhere()));
        SQLOrderBy orderBy = query.getOrderBy();
        if (Objects.nonNull(orderBy)) {
            for (SQLSelectOrderByItem item : orderBy.getItems()) {
                // An item with no direction (type null) or with ASC sorts ascending.
                SortOrder order = item.getType() == SQLOrderingSpecification.DESC ? SortOrder.DESC : SortOrder.ASC;
                source.sort(SortBuilders.fieldSort(column(item.getExpr())).order(order));
            }
        }
        List<SQLSelectItem> items = query.getSelectList();
        // A lone * leaves _source unfiltered. Any other list is turned into includes, and mixing *
        // with columns throws in column.
        if (items.size() != 1 || !(items.get(0).getExpr() instanceof SQLAllColumnExpr)) {
            List<String> includes = new ArrayList<>(items.size());
            for (SQLSelectItem item : items) {
                if (StringUtils.isNotEmpty(item.getAlias())) {
                    throw new GlobalSystemException("column alias is not supported: {}", item);
                }
                includes.add(column(item.getExpr()));
            }
            // Excludes are null, so only the include list filters the returned fields.
            source.fetchSource(includes.toArray(new String[0]), null);
        }
        return new SearchRequest(index).source(source);
    }

    /**
     * Dispatches one WHERE node to a query builder. AND/OR and comparisons go to binary, and NOT
     * wraps its operand in a bool must_not. IN becomes a terms query, and NOT IN is wrapped in
     * must_not. BETWEEN becomes an inclusive range, so "age between 1 and 5" gives range gte 1 lte
     * 5.
     */
    private static QueryBuilder query(SQLExpr expr) {
        if (expr instanceof SQLBinaryOpExpr) {
            return binary((SQLBinaryOpExpr) expr);
        }
        if (expr instanceof SQLNotExpr) {
            return QueryBuilders.boolQuery().mustNot(query(((SQLNotExpr) expr).getExpr()));
        }
        if (expr instanceof SQLInListExpr) {
            SQLInListExpr in = (SQLInListExpr) expr;
            // Every IN target must be a literal; a column or sub-select throws in value.
            List<Object> values = in.getTargetList().stream().map(SqlToElasticSearchDsl::value).collect(Collectors.toList());
            return not(QueryBuilders.termsQuery(column(in.getExpr()), values), in.isNot());
        }
        if (expr instanceof SQLBetweenExpr) {
            SQLBetweenExpr between = (SQLBetweenExpr) expr;
            QueryBuilder range = QueryBuilders.rangeQuery(column(between.getTestExpr()))
                    .gte(value(between.getBeginExpr())).lte(value(between.getEndExpr()));
            return not(range, between.isNot());
        }
        throw new GlobalSystemException("unsupported condition: {}", expr);
    }

    /**
     * Comparisons require a column on the left and a literal on the right, so "5 < age" throws in
     * column. Both "!=" and "<>" become a term query inside must_not.
     */
    private static QueryBuilder binary(SQLBinaryOpExpr expr) {
        SQLBinaryOperator operator = expr.getOperator();
        if (operator == SQLBinaryOperator.BooleanAnd || operator == SQLBinaryOperator.BooleanOr) {
            BoolQueryBuilder bool = QueryBuilders.boolQuery();
            junction(expr, operator, bool);
            // An OR bool is built with minimum_should_match 1, so at least one should clause must
            // match.
            return operator == SQLBinaryOperator.BooleanOr ? bool.minimumShouldMatch(1) : bool;
        }
        // 只支持 column op value
        String column = column(expr.getLeft());
        SQLExpr right = expr.getRight();
        switch (operator) {
            case Equality:
                return QueryBuilders.termQuery(column, value(right));
            case NotEqual:
            case LessThanOrGreater:
                return not(QueryBuilders.termQuery(column, value(right)), true);
            case LessThan:
                return QueryBuilders.rangeQuery(column).lt(value(right));
            case LessThanOrEqual:
                return QueryBuilders.rangeQuery(column).lte(value(right));
            case GreaterThan:
                return QueryBuilders.rangeQuery(column).gt(value(right));
            case GreaterThanOrEqual:
                return QueryBuilders.rangeQuery(column).gte(value(right));
            case Like:
                return like(column, right);
            case NotLike:
                return not(like(column, right), true);
            case Is:
            case IsNot:
                if (right instanceof SQLNullExpr) {
                    // Traced: IS NULL passes not=true and gives must_not exists. IS NOT NULL
                    // passes false and gives a plain exists query.
                    return not(QueryBuilders.existsQuery(column), operator == SQLBinaryOperator.Is);
                }
                // IS or IS NOT with anything other than NULL, e.g. "a is true", falls through to
                // the exception.
                break;
            default:
                break;
        }
        throw new GlobalSystemException("unsupported condition: {}", expr);
    }

    /**
     * a and b and c 在 druid 中是左深树, 同一运算符的连续节点合并到同一个 bool 中, 括号内不同运算符则嵌套
     */
    private static void junction(SQLExpr expr, SQLBinaryOperator operator, BoolQueryBuilder bool) {
        // Example: "a=1 and b=2 and c=3" parses as ((a=1 and b=2) and c=3), and the recursion
        // flattens it into three must clauses of one bool. In "(a=1 or b=2) and c=3" the OR node
        // has a different operator, so it goes through query and binary and becomes one nested
        // bool in a must clause.
        if (expr instanceof SQLBinaryOpExpr && ((SQLBinaryOpExpr) expr).getOperator() == operator) {
            junction(((SQLBinaryOpExpr) expr).getLeft(), operator, bool);
            junction(((SQLBinaryOpExpr) expr).getRight(), operator, bool);
        } else if (operator == SQLBinaryOperator.BooleanAnd) {
            bool.must(query(expr));
        } else {
            bool.should(query(expr));
        }
    }

    /**
     * When the flag is set, the query is wrapped in a new bool as its only must_not clause;
     * otherwise it is returned unchanged.
     */
    private static QueryBuilder not(QueryBuilder query, boolean not) {
        return not ? QueryBuilders.boolQuery().mustNot(query) : query;
    }

    /**
     * like: % -> *, _ -> ?, 原有的 * ? 需转义
     */
    private static QueryBuilder like(String column, SQLExpr pattern) {
        // replaceEach makes a single pass, so the * produced from % is not escaped again. Example:
        // 'a%b_c*' becomes "a*b?c\*". String.valueOf also lets a numeric pattern such as 12 become
        // "12".
        String wildcard = StringUtils.replaceEach(String.valueOf(value(pattern)),
                new String[]{"*", "?", "%", "_"}, new String[]{"\\*", "\\?", "*", "?"});
        return QueryBuilders.wildcardQuery(column, wildcard);
    }

    /**
     * A plain identifier is passed through SQLUtils.normalize, which strips identifier quotes such
     * as backticks. A dotted name like a.b.c recurses on its owner and joins the parts with dots.
     */
    private static String column(SQLExpr expr) {
        if (expr instanceof SQLIdentifierExpr) {
            return SQLUtils.normalize(((SQLIdentifierExpr) expr).getName());
        }
        if (expr instanceof SQLPropertyExpr) {
            SQLPropertyExpr property = (SQLPropertyExpr) expr;
            return column(property.getOwner()) + "." + SQLUtils.normalize(property.getName());
        }
        throw new GlobalSystemException("unsupported column: {}", expr);
    }

    /**
     * Char literals give a String, numeric literals a Number and true/false a Boolean. A NULL
     * literal or any other expression throws, so "a = null" fails; IS NULL is handled in binary
     * instead.
     */
    private static Object value(SQLExpr expr) {
        if (expr instanceof SQLCharExpr) {
            return ((SQLCharExpr) expr).getText();
        }
        if (expr instanceof SQLNumericLiteralExpr) {
            return ((SQLNumericLiteralExpr) expr).getNumber();
        }
        if (expr instanceof SQLBooleanExpr) {
            return ((SQLBooleanExpr) expr).getBooleanValue();
        }
        throw new GlobalSystemException("unsupported value: {}", expr);
    }
}
