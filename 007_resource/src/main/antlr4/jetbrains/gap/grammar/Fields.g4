/*
 * The value of a "fields" request parameter: which properties of a resource to write.
 *   a,b(c,d(e))          a and b, of b only c and d, of d only e
 *   a.b                  the same as a(b)
 *   items($skip:10,$top:5,name)   paging of a nested collection, given among its fields
 */
grammar Fields;

fieldsQuery : fields EOF ;

fields : (f+=field | paging) (',' (f+=field | paging))* ;

field : name=NAME ('(' fields ')' | '.' field)? ;

paging : key=('$skip' | '$top') ':' value=INT ;

NAME : [a-zA-Z_$] [a-zA-Z0-9_$]* ;
INT : [0-9]+ ;
WS : [ \t\r\n]+ -> skip ;
