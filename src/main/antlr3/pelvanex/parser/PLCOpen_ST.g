/*
 * IEC 61131-3 Structured Text, as far as CPrinter prints it. The token types come from
 * imports/CPrinterTokens.tokens, which keeps their numbers fixed (CPrinter's operator table still
 * has 49, which no token takes). That file names every number from 4 to the highest (SPAREn
 * where no token needs it), or the generated tokenNames, which skip gaps, would name the wrong
 * tokens in error messages.
 */
grammar PLCOpen_ST;

options
{
	output = AST;
	ASTLabelType = CommonTree;
	tokenVocab = CPrinterTokens;
}

@header
{
package pelvanex.parser;
}

@lexer::header
{
package pelvanex.parser;
}

@members
{
	// A syntax error ends the parse: no token is repaired, so STtoC gets the exception.
	protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException
	{
		throw new MismatchedTokenException(ttype, input);
	}

	public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException
	{
		throw e;
	}
}

@rulecatch
{
	catch (RecognitionException e)
	{
		throw e;
	}
}

// Statements with their ";", VAR blocks and comments in source order, under ANTLR's nil root
translation_unit
	: (statement | var_block)* EOF!
	;

var_block
	: VAR (declaration | COMMENT)* END_VAR SEMI? -> ^(VAR declaration*) COMMENT*
	;

declaration
	: IDENTIFIER COLON type_name (ASSIGN expression)? SEMI
		-> ^(type_name IDENTIFIER ^(ASSIGN IDENTIFIER expression)?)
	;

type_name
	: BOOL | SINT | INT | DINT | LINT | USINT | UINT | UDINT | ULINT | REAL | LREAL
	| STRING | WSTRING | BYTE | WORD | DWORD | LWORD | DATE_AND_TIME | TIME | IDENTIFIER
	;

statement_list
	: statement*
	;

statement
	: (assignment | call | if_statement | case_statement | for_statement | while_statement
		| repeat_statement | RETURN | EXIT) SEMI
	| COMMENT
	;

assignment
	: variable ASSIGN^ expression
	;

if_statement
	: IF^ expression THEN! statement_list elsif_part* else_part? END_IF!
	;

elsif_part
	: ELSIF^ expression THEN! statement_list
	;

else_part
	: ELSE^ statement_list
	;

case_statement
	: CASE^ expression OF! case_element* else_part? END_CASE!
	;

// The further labels hang under the first one
case_element
	: first=case_label (COMMA more+=case_label)* COLON statement_list
		-> ^(CASE_ELEMENT ^($first $more*) statement_list)
	;

case_label
	: INTEGER | RANGE
	;

for_statement
	: FOR^ control_variable TO! expression (BY! INTEGER)? DO! statement_list END_FOR!
	;

control_variable
	: IDENTIFIER ASSIGN^ expression
	;

while_statement
	: WHILE^ expression DO! statement_list END_WHILE!
	;

repeat_statement
	: REPEAT^ statement_list UNTIL! expression END_REPEAT!
	;

// Binary operators, lowest precedence first, as in both ST and C
expression
	: and_expression (OR^ and_expression)*
	;

and_expression
	: equality ((AND^ | AMPERSAND^) equality)*
	;

equality
	: comparison ((EQ^ | NE^) comparison)*
	;

comparison
	: sum ((LT^ | GT^ | LE^ | GE^) sum)*
	;

sum
	: term ((PLUS^ | MINUS^) term)*
	;

term
	: unary ((STAR^ | SLASH^ | MOD^) unary)*
	;

unary
	: (MINUS^ | NOT^) unary
	| primary
	;

primary
	: INTEGER | REAL_LITERAL | STRING_LITERAL | TRUE | FALSE
	| call
	| variable
	| LPAREN^ expression RPAREN
	;

call
	: IDENTIFIER^ arguments
	;

arguments
	: LPAREN^ (expression (COMMA expression)*)? RPAREN
	;

variable
	: IDENTIFIER^ index?
	;

index
	: LBRACKET^ expression RBRACKET
	;

IF : 'IF';
THEN : 'THEN';
ELSIF : 'ELSIF';
ELSE : 'ELSE';
END_IF : 'END_IF';
CASE : 'CASE';
OF : 'OF';
END_CASE : 'END_CASE';
FOR : 'FOR';
TO : 'TO';
BY : 'BY';
DO : 'DO';
END_FOR : 'END_FOR';
WHILE : 'WHILE';
END_WHILE : 'END_WHILE';
REPEAT : 'REPEAT';
UNTIL : 'UNTIL';
END_REPEAT : 'END_REPEAT';
RETURN : 'RETURN';
EXIT : 'EXIT';
VAR : 'VAR';
END_VAR : 'END_VAR';
MOD : 'MOD';
OR : 'OR';
AND : 'AND';
NOT : 'NOT';
TRUE : 'TRUE';
FALSE : 'FALSE';

BOOL : 'BOOL';
SINT : 'SINT';
INT : 'INT';
DINT : 'DINT';
LINT : 'LINT';
USINT : 'USINT';
UINT : 'UINT';
UDINT : 'UDINT';
ULINT : 'ULINT';
REAL : 'REAL';
LREAL : 'LREAL';
STRING : 'STRING';
WSTRING : 'WSTRING';
BYTE : 'BYTE';
WORD : 'WORD';
DWORD : 'DWORD';
LWORD : 'LWORD';
DATE_AND_TIME : 'DATE_AND_TIME';
TIME : 'TIME';

ASSIGN : ':=';
SEMI : ';';
COLON : ':';
COMMA : ',';
PLUS : '+';
MINUS : '-';
STAR : '*';
SLASH : '/';
LT : '<';
GT : '>';
LE : '<=';
GE : '>=';
EQ : '=';
NE : '<>';
AMPERSAND : '&';
LPAREN : '(';
RPAREN : ')';
LBRACKET : '[';
RBRACKET : ']';

IDENTIFIER : (LETTER | '_') (LETTER | DIGIT | '_')*;
INTEGER : DIGIT+;
REAL_LITERAL : DIGIT+ '.' DIGIT+;
// "1..3" is one token: CPrinter splits its text at ".."
RANGE : DIGIT+ '..' DIGIT+;
STRING_LITERAL : '\'' (~'\'')* '\'';
COMMENT : '(*' (options {greedy=false;} : .)* '*)';
WS : (' ' | '\t' | '\r' | '\n')+ {$channel=HIDDEN;};

fragment LETTER : 'a'..'z' | 'A'..'Z';
fragment DIGIT : '0'..'9';
