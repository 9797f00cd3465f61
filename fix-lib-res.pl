#!/usr/bin/perl
# Rewrites the libraries' compiled resource values into the forms Debian's aapt (API 29 tools) reads:
# <id> tags as <item type="id">, macros expanded where they are used, format-less references to framework
# attributes, and framework attributes newer than API 29 dropped. Usage: fix-lib-res.pl DIR
use strict; use File::Find;
my $dir = shift; my (%macro, @files);
find(sub { push @files, $File::Find::name if /\.xml$/ }, $dir);
for my $f (@files) {
  open my $in, '<', $f or die; local $/; my $x = <$in>; close $in;
  while ($x =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g) { $macro{$1} = $2 }
}
for my $f (@files) {
  open my $in, '<', $f or die; local $/; my $x = <$in>; close $in; my $o = $x;
  $x =~ s/<macro name="[^"]+">[^<]*<\/macro>\s*//g;
  for (1..3) { $x =~ s/\@macro\/([A-Za-z0-9_]+)/exists $macro{$1} ? $macro{$1} : "\@macro\/$1"/ge }
  $x =~ s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  $x =~ s/"\@id\//"\@+id\//g if $f =~ m{/layout[^/]*/};
  $x =~ s/<id name="([^"]+)">([^<]*)<\/id>/<item type="id" name="$1">$2<\/item>/g;
  $x =~ s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
  $x =~ s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
  $x =~ s/<attr name="android:(lStar)"\s*\/>\s*//g;
  $x =~ s/\s*<item name="android:lStar">[^<]*<\/item>//g;
  $x =~ s/\s+android:lStar="[^"]*"//g;
  if ($x ne $o) { open my $out, '>', $f or die; print $out $x; close $out }
}
